/*
 * Personal-centre screen: it shows the logged-in mobile number, opens other screens from its menu
 * buttons and checks the server for app updates. Each version request stores the server's version
 * code in IHDApplication.serverVersion, and the checks compare it with
 * IHDApplication.localVersion. A confirmed update calls downLoadApk, which downloads on a worker
 * thread behind a progress dialog. It then either starts the installer or posts DOWN_ERROR to the
 * handler, which shows a toast on the main thread. showNewVersionMark runs on every onStart to
 * show or hide the update marker.
 */
package com.dravodex.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravodex.app.net.DownLoadManager;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zf.iosdialog.widget.AlertDialog;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 */
public class UserActivity extends Activity {
	
	/**
	 * Message codes that the handler's switch turns into long toasts.
	 */
	private final int GET_UPDATEINFO_ERROR = 1;
	private final int DOWN_ERROR = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		// The number comes from the application singleton, so it reflects whichever account is
		// logged in when the screen is created.
		String usrphone = IHDApplication.getInstance().getMobilenum();
		TextView text_user = (TextView) findViewById(R.id.text_user);
		text_user.setText(usrphone);
		//我的收货地址
		Button address = (Button) findViewById(R.id.btn_shdz);
		address.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserActivity.this, AddressActivity.class));
			}
		});
		//我的信息
		Button wdxx = (Button) findViewById(R.id.btn_wdxx);
		wdxx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserActivity.this, MyinformationActivity.class));
			}
		});
		//意见反馈
		Button suggestion = (Button) findViewById(R.id.btn_yjfk);
		suggestion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserActivity.this, SuggestionActivity.class));
			}
		});
		//重新登录
		Button login_again = (Button) findViewById(R.id.btn_cxdl);
		login_again.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the positive button logs out. The negative button's listener is empty, so
				// it changes no state.
				new AlertDialog(UserActivity.this).builder().setTitle("重新登录账号")
		            	.setMsg("重新登录会退出当前账号，确定重新登录？")
		            	.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
								//退出当前登录的用户
								IHDApplication.getInstance().logout();
								//返回登录界面
								UserActivity.this.finish();
								// finish() runs first, so this screen leaves the back stack.
								// startActivity still works, because finish only schedules
								// destruction.
								startActivity(new Intent(UserActivity.this, LoginActivity.class));
							}
						}).setNegativeButton("取消", new OnClickListener() { // 取消按钮响应事件
							@Override
							public void onClick(View v) {
							}
						}).show();
			}
		});
		//我的订单
		Button btn_wddd=(Button)findViewById(R.id.btn_wddd);
		btn_wddd.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserActivity.this, UserFormActivity.class));
			}});
		
		//升级检测
		RelativeLayout btn_xtgx = (RelativeLayout) findViewById(R.id.btn_xtgxx);
		// The update-check row is a RelativeLayout rather than a Button, so the click listener is
		// set on the whole row.
		btn_xtgx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkVersion();
			}
		});
		//关于
		Button btn_gyyl=(Button)findViewById(R.id.btn_gyyl);
		btn_gyyl.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserActivity.this, AboutActivity.class));
			}});
		
	}
	
	/**
	 * 判断软件是否需要更新
	 */
	public void checkVersion() {
		// The same request body is built in showNewVersionMark. JSONObject.put with a non-null key
		// and String values does not throw, so the catch is not reached with these constants.
		JSONObject params = new JSONObject();
		try {
			params.put("type", "getAppVersion");
			params.put("system", "1");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this,"/dravodex/LoginService", params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String retCode = response.getString("code");
					// Only the code "000000" leads to parsing data. Any other code shows the
					// server's message instead.
					if(retCode == null || retCode.equals("000000")) {
						JSONObject data = response.getJSONObject("data");
						//获取服务器软件的版本号
						IHDApplication.getInstance().serverVersion = IHDUtils.getJsonInteger(data, "versioncode", 1);
						String versionname = IHDUtils.getJsonString(data, "versionname");
						String versionaddr = IHDUtils.getJsonStringNull(data, "versionaddr");
						String versionimprint = IHDUtils.getJsonString(data, "versionimprint");
						boolean mustupdate = IHDUtils.getJsonBoolean(data, "mustupdate");
						// When getJsonStringNull yields null, a fixed download address takes its
						// place, so updateVersion always receives a non-null address.
						if(versionaddr == null){
							versionaddr = "https://downloads.example/appdown/app.apk";
						}
						updateVersion(versionname, versionaddr, versionimprint, mustupdate);
					} else {
						String msg = response.getString("message");
						IHDUtils.showMessage(msg);
					}
				} catch (JSONException e) {
					// A missing "code", "message" or "data" field makes getString or getJSONObject
					// throw, and the user sees the network error message.
					e.printStackTrace();
					IHDUtils.showNetErrorMessage();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
			}
		});
	}
	
	/**
	 * 弹出提示框，确定是否更新软件
	 * @param  mustupdate 判断是否是强制更新
	 * @param  versionname 新版本名称
	 * @param  versionimprint 新版本备注
	 */
	public void updateVersion(String versionname, final String versionaddr, String versionimprint, boolean mustupdate) {
		// For example, localVersion 5 and serverVersion 6 open the update dialog. Values 6 and 6,
		// or 7 and 6, show the "already latest" alert.
		if (IHDApplication.getInstance().localVersion < IHDApplication.getInstance().serverVersion) {
			final Dialog dialog = new Dialog(UserActivity.this, R.style.CommonDialog);
			dialog.setContentView(R.layout.dialog_appstart_version);
			TextView text_curversion=(TextView)dialog.findViewById(R.id.text_curversion);
			TextView text_newversion=(TextView)dialog.findViewById(R.id.text_newversion);
			TextView text_verremark=(TextView)dialog.findViewById(R.id.text_verremark);
			LinearLayout layout_mustupdate=(LinearLayout)dialog.findViewById(R.id.layout_mustupdate);
			text_curversion.setText(IHDApplication.getInstance().localVersionName);
			text_newversion.setText(versionname);
			text_verremark.setText(versionimprint);
			// The must-update notice is made visible only when mustupdate is true. Otherwise the
			// layout keeps the visibility set in the XML.
			if(mustupdate){
				layout_mustupdate.setVisibility(View.VISIBLE);
			}
			Button btn_dialog_update = (Button) dialog.findViewById(R.id.btn_dialog_update);
			btn_dialog_update.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The update dialog stays open. The progress dialog from downLoadApk appears
					// on top of it.
					downLoadApk(versionaddr);
				}
			});
			Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
			btn_dialog_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// Touches outside the dialog do not close it, so the user must choose a button.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}else{
			new AlertDialog(UserActivity.this).builder()
	    		.setMsg("当前已是最新版本")
	            .setNegativeButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
		}
	}

	// 下载apk
	protected void downLoadApk(final String downUrl) {
		final ProgressDialog pd; // 进度条对话框
		// The same ProgressDialog is given to getFileFromServer together with the URL, and the
		// worker thread dismisses it on both the success path and the failure path.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		// The download and the signature check run off the main thread. Errors are sent back
		// through the handler, whose toasts run on the main thread.
		new Thread() {
			@Override
			public void run() {
				try {
					File file = DownLoadManager.getFileFromServer(downUrl, pd);
					// The worker thread pauses for three seconds after the file is fetched and
					// before the signature check.
					sleep(3000);
					// The download is opened for install only when it is signed like this app.
					if (MainActivity.isSignedLikeThisApp(UserActivity.this, file)) {
						installApk(file);
					} else {
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						handler.sendMessage(msg);
					}
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 安装apk
	protected void installApk(File file) {
		// The installer is started with an ACTION_VIEW intent that carries a file URI and the APK
		// MIME type.
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates this activity
	 * instance. That is the main thread, so the toasts are shown from there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case GET_UPDATEINFO_ERROR:
					Toast.makeText(getApplicationContext(), "获取服务器更新信息失败", Toast.LENGTH_LONG).show();
					break;
				case DOWN_ERROR:
					Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * This refreshes the "current version" label and shows text_update only when the server
	 * reports a higher version code. It posts the same request as checkVersion.
	 */
	public void showNewVersionMark(){
		//获取当前版本号
		TextView localVersion=(TextView)findViewById(R.id.textView002);
		localVersion.setText("(当前版本为"+IHDApplication.getInstance().localVersionName+")");
		//请求服务端更新信息
		JSONObject params = new JSONObject();
		try {
			params.put("type", "getAppVersion");
			params.put("system", "1");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this,"/dravodex/LoginService", params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String retCode = response.getString("code");
					if(retCode == null || retCode.equals("000000")) {
						JSONObject data = response.getJSONObject("data");
						//获取服务器软件的版本号
						IHDApplication.getInstance().serverVersion = IHDUtils.getJsonInteger(data, "versioncode", 1);
						// For example, local 3 and server 4 make text_update VISIBLE. Local 4 and
						// server 4 make it GONE, so a stale marker is hidden again.
						if(IHDApplication.getInstance().localVersion < IHDApplication.getInstance().serverVersion){
							((TextView)findViewById(R.id.text_update)).setVisibility(View.VISIBLE);
						}else{
							((TextView)findViewById(R.id.text_update)).setVisibility(View.GONE);
						}
					} else {
						String msg = response.getString("message");
					}
				} catch (JSONException e) {
					// JSON errors here are only logged, so the marker keeps whatever visibility it
					// had before.
					e.printStackTrace();
				}
			}
			// Transport failures do show the error message, so each onStart without a connection
			// shows it.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
			}
		});
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// This runs every time the screen becomes visible, including on return from the screens
		// opened by the menu buttons, so the marker follows the latest server version.
		showNewVersionMark();
	}
	
	/**
	 * The method takes the tapped View, as a view click handler does. It closes this screen and
	 * starts a new MainActivity instead of relying on the back stack.
	 */
	public void back(View v){
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}
}
