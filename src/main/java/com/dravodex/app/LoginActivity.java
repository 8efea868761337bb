/*
 * Both requests go to LoginService with a JSON body whose type picks the action, and both replies
 * carry code, message and data, where "000000" means success. The code button is off from the tap
 * until a failure or the end of a 60-second countdown run on the UI thread's handler; login shows
 * a progress dialog until any reply. A successful login writes the user into the IHDApplication
 * singleton, and goMain reads it back to choose the next screen.
 */
package com.dravodex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.dravodex.app.widget.CustomProgressDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login by mobile number and SMS code. "获取验证码" asks LoginService to send a code (getVerifyCode),
 * "确定" logs in with it (login). A successful login stores the number and user type, and for a
 * shop keeper ("1") the shop he runs, then opens the matching home screen the way
 * AppStartActivity2.goMain() does, after finishing the main screen that was left open.
 */
public class LoginActivity extends Activity {

	/** The same pattern as NewAddressActivity: 11 digits starting 13 or 15 through 19. */
	private static final Pattern PHONE = Pattern
			.compile("^((13[0-9])|(15[0-9])|(16[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
	/** Seconds before another code may be asked for. */
	private static final int RESEND_SECONDS = 60;

	private EditText tel;
	private EditText yzm;
	private Button btn_yzm;
	private Button sure;
	private TextView useroperate;
	private CustomProgressDialog progressDialog;
	/**
	 * Created on the UI thread, so the countdown ticks run there and may touch the button.
	 */
	private Handler handler = new Handler();
	/**
	 * Seconds left before the code button comes back; 0 when no countdown runs.
	 */
	private int countdown = 0;

	/**
	 * Each run takes one second off and either shows the remaining seconds and schedules itself
	 * again, or restores the button once the count reaches 0.
	 */
	private final Runnable countdownTick = new Runnable() {
		@Override
		public void run() {
			countdown--;
			if (countdown > 0) {
				btn_yzm.setText(countdown + "秒后重发");
				handler.postDelayed(this, 1000);
			} else {
				btn_yzm.setText("获取验证码");
				btn_yzm.setEnabled(true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		progressDialog = CustomProgressDialog.createDialog(this);
		tel = (EditText) findViewById(R.id.tel);
		yzm = (EditText) findViewById(R.id.yzm);
		btn_yzm = (Button) findViewById(R.id.btn_yzm);
		sure = (Button) findViewById(R.id.sure);
		useroperate = (TextView) findViewById(R.id.useroperate);
		btn_yzm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getVerifyCode();
			}
		});
		sure.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
	}

	/**
	 * The entered number when it is valid; otherwise says what is wrong and gives null.
	 */
	private String readPhone() {
		String phone = tel.getText().toString().trim();
		if (phone.length() == 0) {
			IHDUtils.showMessage("请输入手机号");
			return null;
		}
		if (!PHONE.matcher(phone).matches()) {
			IHDUtils.showMessage("请输入正确的手机号");
			return null;
		}
		return phone;
	}

	/**
	 * On success data is a boolean telling whether the SMS went out; every failure path turns the
	 * button back on so the user can retry.
	 */
	private void getVerifyCode() {
		final String phone = readPhone();
		if (phone == null) {
			return;
		}
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "getVerifyCode");
			jsParams.put("mobilenum", phone);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Disabled until the reply, so a second tap cannot ask again meanwhile.
		btn_yzm.setEnabled(false);
		IHDHttpClient.postJson(this, "/dravodex/LoginService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String retCode = response.getString("code");
					// A reply without code makes getString throw JSONException, handled below as a
					// net error.
					if (retCode != null && !retCode.equals("000000")) {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
						btn_yzm.setEnabled(true);
					} else if (response.getBoolean("data")) {
						IHDUtils.showMessage("验证码已发送，请注意查收。");
						useroperate.setText("验证码已发送至" + phone);
						// The button stays off here; only the countdown's last tick turns it on
						// again.
						startCountdown();
					} else {
						IHDUtils.showMessage("验证码发送失败，请重试！");
						btn_yzm.setEnabled(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					IHDUtils.showNetErrorMessage();
					btn_yzm.setEnabled(true);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				btn_yzm.setEnabled(true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				btn_yzm.setEnabled(true);
			}
		});
	}

	private void startCountdown() {
		// Removing a pending tick first keeps two chains from counting down twice as fast.
		handler.removeCallbacks(countdownTick);
		// One above the limit because the direct run below decrements first: 61 becomes 60, shown
		// at once, and the button returns after 60 more ticks.
		countdown = RESEND_SECONDS + 1;
		countdownTick.run();
	}

	/**
	 * Checks number and code locally, then posts them; the entered phone is kept for the reply
	 * handler as a fallback.
	 */
	private void login() {
		final String phone = readPhone();
		if (phone == null) {
			return;
		}
		String code = yzm.getText().toString().trim();
		if (code.length() == 0) {
			IHDUtils.showMessage("请输入验证码");
			return;
		}
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "login");
			jsParams.put("mobilenum", phone);
			jsParams.put("code", code);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		progressDialog.setMessage("正在登录...");
		progressDialog.show();
		IHDHttpClient.postJson(this, "/dravodex/LoginService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Dismissed before anything else so every outcome, including an unreadable reply,
				// closes it.
				progressDialog.dismiss();
				try {
					String retCode = response.getString("code");
					// Any other code (e.g. a wrong SMS code) shows the server's message, and the
					// user stays here to try again.
					if (retCode != null && !retCode.equals("000000")) {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
					} else {
						JSONObject data = response.getJSONObject("data");
						String mobilenum = IHDUtils.getJsonString(data, "mobilenum");
						// A reply without the number or type falls back to the entered phone and
						// to type "0", which goMain treats as not a shop keeper.
						if (mobilenum.length() == 0) {
							mobilenum = phone;
						}
						String userType = IHDUtils.getJsonString(data, "userType");
						if (userType.length() == 0) {
							userType = "0";
						}
						IHDApplication app = IHDApplication.getInstance();
						app.setMobilenum(mobilenum);
						app.setUserType(userType);
						// Only a shop keeper stores shop fields; getJsonStringNull leaves them
						// null when absent, and goMain then opens MainActivity.
						if (userType.equals("1")) {
							app.setAdminShopnum(IHDUtils.getJsonStringNull(data, "shopnum"));
							app.setAdminShopname(IHDUtils.getJsonStringNull(data, "shopname"));
						}
						goMain();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					IHDUtils.showNetErrorMessage();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				progressDialog.dismiss();
				IHDUtils.showNetErrorMessage();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				progressDialog.dismiss();
				IHDUtils.showNetErrorMessage();
			}
		});
	}

	/**
	 * Finishes the main screen still open below (it was started while logged out), then opens
	 * ShopMainActivity for a shop keeper with a shop, else MainActivity, like
	 * AppStartActivity2.goMain().
	 */
	private void goMain() {
		IHDApplication app = IHDApplication.getInstance();
		BaseActivity stale = app.getMainActivity();
		if (stale != null) {
			stale.finish();
			// Clearing the reference keeps a later goMain from finding the already finished
			// screen.
			app.setMainActivity(null);
		}
		String userType = app.getUserType();
		String adminShopnum = app.getAdminShopnum();
		// A user type of "1" without a shop number also goes to MainActivity; both conditions are
		// needed for the shop home.
		if (userType == null || !userType.equals("1") || adminShopnum == null)
			startActivity(new Intent(this, MainActivity.class));
		else
			startActivity(new Intent(this, ShopMainActivity.class));
		// Finishing here keeps back on the home screen from returning to the login.
		finish();
	}

	@Override
	protected void onDestroy() {
		// Pending ticks would otherwise touch the button after the screen is gone, and the dialog
		// is dismissed so its window does not outlive the screen.
		handler.removeCallbacks(countdownTick);
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	public void back(View v) {
		finish();
	}
}
