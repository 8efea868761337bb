/*
 * Collects a new address entry (contact name, phone, address) and saves it to the server. onCreate
 * prefills the phone with the user's mobile number and shows the application's current address,
 * which one button copies into the address field. The confirm button reads the three fields,
 * checks that none is blank and that the phone matches the mobile pattern, and only then calls
 * save. save posts the entry with the user's number and closes the screen if the server answers
 * true.
 */
package com.dravodex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.dravodex.app.widget.CustomProgressDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAddressActivity extends Activity {

	/**
	 * Shown while save runs and dismissed on each response path.
	 */
	CustomProgressDialog progressDialog;
	EditText shdz;
	EditText telnumber;
	EditText shrname;
	TextView nowadress;
	String nowadresstext;
	String linkman;
	String phone;
	String address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addressnew);
		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
		progressDialog = CustomProgressDialog.createDialog(this);
		shdz = (EditText) findViewById(R.id.shdz);
		shrname = (EditText) findViewById(R.id.shrname);
		telnumber = (EditText) findViewById(R.id.telnumber);
		String userphone=IHDApplication.getInstance().getMobilenum();
		telnumber.setText(userphone);
		String address_dw=IHDApplication.getInstance().getAddress();
		nowadress = (TextView) findViewById(R.id.adress);
		nowadress.setText(address_dw);
		// The current address is captured once here, so later clicks on sydqwz copy this snapshot,
		// not a newer application address.
		nowadresstext=nowadress.getText().toString().trim();
		Button sydqwz = (Button) findViewById(R.id.sydqwz);
		sydqwz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				shdz.setText(nowadresstext);

			}
		});

		Button adresssure = (Button) findViewById(R.id.adresssure);
		adresssure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				

				// save reads these fields rather than the views, so they must be set before it is
				// called.
				linkman = shrname.getText().toString().trim();
				phone = telnumber.getText().toString().trim();
				address = shdz.getText().toString().trim();

				// Any field that is blank after trimming stops here with a message and no request.
				if (linkman == null || linkman.length() == 0 || phone == null
						|| phone.length() == 0 || address == null
						|| address.length() == 0) {
					IHDUtils.showMessage("请填入完整信息");
				} else {
					// Accepts 11 digits starting 13 or 15 through 19. For example, "13812345678"
					// passes, while "14812345678", "12812345678" and any 10-digit input fail.
					Pattern p = Pattern
							.compile("^((13[0-9])|(15[0-9])|(16[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
					Matcher m = p.matcher(phone);
					if (!m.matches()) {
						Toast.makeText(getApplicationContext(), "请输入正确的手机号",
								Toast.LENGTH_SHORT).show();
					} else {
						save();
					}

				}

			}
		});
	}

	public void save() {
		progressDialog.setMessage("正在保存...");
		progressDialog.show();
		// The logged-in user's number goes into addr as userphone, separate from the contact phone
		// the user typed.
		String userphone=IHDApplication.getInstance().getMobilenum();
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "add");
			JSONObject addr = new JSONObject();
			addr.put("linkman", linkman);
			addr.put("phone", phone);
			addr.put("address", address);
			addr.put("userphone", userphone);
			jsParams.put("addr", addr);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient
				.postJson(this, "/dravodex/ReceiveaddrService", jsParams,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									// "data" is the server's success flag. Only true closes the
									// screen. False keeps the form open for another try, and a
									// missing flag is treated like a network error.
									boolean data = response
											.getBoolean("data");
									if (data) {
										IHDUtils.showMessage("数据保存成功。");
										progressDialog.dismiss();
										finish();
									} else {
										IHDUtils.showMessage("保存失败。");
										progressDialog.dismiss();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									IHDUtils.showNetErrorMessage();
									progressDialog.dismiss();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								// Both failure forms show the network error and hide the dialog,
								// leaving the form filled in.
								IHDUtils.showNetErrorMessage();
								progressDialog.dismiss();

							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								IHDUtils.showNetErrorMessage();
								progressDialog.dismiss();

							}
						});
	}

	public void back(View v) {
		finish();
	}

}
