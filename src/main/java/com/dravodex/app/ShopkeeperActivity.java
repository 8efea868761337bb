/*
 * Shows the shopkeeper's account menu. onCreate fills in the phone number and shop name from the
 * application singleton and wires each row to open another screen, to log out after a
 * confirmation, or to check for a new app version. The badge refresh in onStart and the manual
 * check both post the same getAppVersion request and store the server's versioncode on the
 * application singleton, which updateVersion then compares with localVersion. A newer version
 * opens a dialog whose update button starts downLoadApk, which runs on a worker thread and reports
 * failures back through handler.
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

public class ShopkeeperActivity extends Activity {
	/**
	 * Message codes for handler. In the code here only DOWN_ERROR is sent, from the download
	 * thread, so the two sides must agree on these values.
	 */
	private final int GET_UPDATEINFO_ERROR = 1;
	private final int DOWN_ERROR = 2;
	/**
	 * Created on the thread that constructs the activity, so handleMessage runs on the main thread
	 * and can show toasts that the download thread cannot show itself.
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopkeeper);
		
		// Read once in onCreate, so the labels show the user logged in when the screen was created
		// and are not refreshed when it resumes.
		String usrphone=IHDApplication.getInstance().getMobilenum();
		String shopname=IHDApplication.getInstance().getAdminShopname();
		TextView text_shop1=(TextView) findViewById(R.id.text_shop1);
		TextView text_shop2=(TextView) findViewById(R.id.text_shop2);
		text_shop1.setText(usrphone);
		text_shop2.setText(shopname);
		Button btn_pssz = (Button) findViewById(R.id.btn_pssz);
		btn_pssz.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShopkeeperActivity.this,FreightActivity.class));
			}
		});
		
		Button btn_account = (Button) findViewById(R.id.btn_account);
		btn_account.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShopkeeperActivity.this,ShopAccountActivity.class));
			}
		});
		
		Button btn_glsp = (Button) findViewById(R.id.btn_glsp);
		btn_glsp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShopkeeperActivity.this, ShopAdminActivity.class));
			}
		});
		
		Button btn_shopxx = (Button) findViewById(R.id.btn_shopxx);
		btn_shopxx.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShopkeeperActivity.this,ShopinformationActivity.class));
			}
		});
		
		Button suggestion=(Button) findViewById(R.id.btn_yjfk);
		suggestion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShopkeeperActivity.this,SuggestionActivity.class));
			}
		});
		
		Button login_again = (Button) findViewById(R.id.btn_cxdl);
		login_again.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog(ShopkeeperActivity.this).builder().setTitle("重新登录账号")
			     .setMsg("重新登录会退出当前账号，确定重新登录？")
			     .setPositiveButton("确定", new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Logout comes before the login screen is opened so that screen starts
						// with no session, and finish removes this menu from the back stack.
						IHDApplication.getInstance().logout();						
						finish();
						startActivity(new Intent(ShopkeeperActivity.this,LoginActivity.class));
					}
				}).setNegativeButton("取消", new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				}).show();
			}
		});
		
		Button btn_lsdd = (Button) findViewById(R.id.btn_lsdd);
		btn_lsdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShopkeeperActivity.this,ShopFormActivity.class));
			}
		});
		
		Button btn_gyyl = (Button) findViewById(R.id.btn_gyyl);
		btn_gyyl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShopkeeperActivity.this,AboutActivity.class));
			}
		});
		
		RelativeLayout btn_xtgx = (RelativeLayout) findViewById(R.id.btn_xtgxx);
		btn_xtgx.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The explicit check always ends in a dialog, either the update offer or the
				// up-to-date notice, unlike the silent badge refresh in onStart.
				checkVersion();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including on return from other screens, so the badge is queried
		// again each time and each failed request shows a network error toast.
		showNewVersionMark();
	}
	
	/**
	 * Posts getAppVersion to the login service. On a success code it records the server version
	 * and passes the release details to updateVersion. Other codes show the server's message, and
	 * parse or network failures show the generic network error.
	 */
	public void checkVersion() {
		JSONObject params = new JSONObject();
		try {
			params.put("type", "getAppVersion");
			// Same parameters as in showNewVersionMark. The two requests must stay in step, or the
			// badge and the dialog can disagree.
			params.put("system", "11");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		IHDHttpClient.postJson(this, "/dravodex/LoginService", params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String retCode;
				try {
					retCode = response.getString("code");
					// Only the code 000000 counts as success; any other code goes to the else
					// branch.
					if (retCode == null || retCode.equals("000000")) {
						JSONObject data = response.getJSONObject("data");
						// The default of 1 applies when versioncode is missing. For example, with
						// localVersion 1 and no field, the check is 1 < 1, which is false, so no
						// update is offered.
						IHDApplication.getInstance().serverVersion = IHDUtils.getJsonInteger(data, "versioncode", 1);
						String versionname = IHDUtils.getJsonString(data, "versionname");
						String versionaddr = IHDUtils.getJsonStringNull(data, "versionaddr");
						String versionimprint = IHDUtils.getJsonString(data, "versionimprint");
						boolean mustupdate = IHDUtils.getJsonBoolean(data, "mustupdate");
						// A missing address, returned as null by getJsonStringNull, is replaced by
						// a fixed download address so the update button always has a URL.
						if(versionaddr==null){
							versionaddr="https://www.appshop.example/appdown/app.apk";
						}
						updateVersion(versionname, versionaddr, versionimprint, mustupdate);
					} else {
						IHDUtils.showMessage(response.getString("message"));
					}
				} catch (JSONException e) {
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
	 * Compares the two version numbers stored on the application singleton, so serverVersion must
	 * be set first, as checkVersion does. Example: localVersion 5 against serverVersion 6 shows
	 * the update dialog, while 6 against 6 shows the up-to-date notice.
	 */
	public void updateVersion(String versionname, final String versionaddr, String versionimprint, boolean mustupdate) {
		if (IHDApplication.getInstance().localVersion < IHDApplication.getInstance().serverVersion) {
			final Dialog dialog = new Dialog(this, R.style.CommonDialog);
			dialog.setContentView(R.layout.dialog_appstart_version);
			TextView text_curversion = (TextView) dialog.findViewById(R.id.text_curversion);
			TextView text_newversion = (TextView) dialog.findViewById(R.id.text_newversion);
			TextView text_verremark = (TextView) dialog.findViewById(R.id.text_verremark);
			LinearLayout layout_mustupdate = (LinearLayout) dialog.findViewById(R.id.layout_mustupdate);
			text_curversion.setText(IHDApplication.getInstance().localVersionName);
			text_newversion.setText(versionname);
			text_verremark.setText(versionimprint);
			// The must-update notice is only shown here; the cancel button below still dismisses
			// the dialog in either case.
			if(mustupdate){
				layout_mustupdate.setVisibility(View.VISIBLE);
			}
			Button btn_dialog_update = (Button) dialog.findViewById(R.id.btn_dialog_update);
			btn_dialog_update.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					downLoadApk(versionaddr);
				}
			});
			
			Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
			btn_dialog_cancel.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// Touching outside does not close the dialog, so it closes through the cancel button
			// or the back key.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			new AlertDialog(ShopkeeperActivity.this).builder().setMsg("当前已是最新版本").setNegativeButton("确定", new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			}).show();
		}
	}
	
	/**
	 * Shows a horizontal progress dialog, then downloads on a new thread so the main thread stays
	 * free. DownLoadManager receives the dialog along with the URL.
	 */
	protected void downLoadApk(final String downUrl) {
		final ProgressDialog pd;// 进度条对话框 
		pd = new ProgressDialog(this);//进度条对话框
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
        new Thread(){  
            @Override  
            public void run() {  
                try {
					// Any exception from the download or the signature check lands in the catch
					// block, which dismisses the dialog and posts DOWN_ERROR.
					File file = DownLoadManager.getFileFromServer(downUrl, pd);
					sleep(3000);
					// The download is opened for install only when it is signed like this app.
					if (MainActivity.isSignedLikeThisApp(ShopkeeperActivity.this, file)) {
						installApk(file);
					} else {
						// A file that fails the signature check gets the same DOWN_ERROR toast as
						// a failed download.
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						handler.sendMessage(msg);
					}
					pd.dismiss(); //结束掉进度条对话框  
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

	/**
	 * Hands the file to the system package installer through an ACTION_VIEW intent with the APK
	 * MIME type, using a file URI built by Uri.fromFile.
	 */
	protected void installApk(File file) {
		
        Intent intent = new Intent();  
        // 执行动作  
        intent.setAction(Intent.ACTION_VIEW);  
        // 执行的数据类型  
        intent.setDataAndType(Uri.fromFile(file),  
                "application/vnd.android.package-archive");  
        startActivity(intent);  
		
	}

	/**
	 * Shows the local version name at once, then asks the server and sets text_update visible when
	 * localVersion is below serverVersion, or gone otherwise. Error codes and unparsable responses
	 * leave the badge as it was.
	 */
	public void showNewVersionMark(){
		TextView localVersion = (TextView) findViewById(R.id.textView002);
		localVersion.setText("(当前版本为" + IHDApplication.getInstance().localVersionName + ")");
		JSONObject params = new JSONObject();
		try {
			params.put("type", "getAppVersion");
			params.put("system", "11");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		IHDHttpClient.postJson(this, "/dravodex/LoginService", params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String retCode;
				try {
					retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {
						JSONObject data = response.getJSONObject("data");
						// Also overwrites the shared serverVersion, so a later updateVersion call
						// compares against whichever request stored it last.
						IHDApplication.getInstance().serverVersion = IHDUtils.getJsonInteger(data, "versioncode", 1);
						if(IHDApplication.getInstance().localVersion < IHDApplication.getInstance().serverVersion) {
							TextView text_update = (TextView) findViewById(R.id.text_update);
							text_update.setVisibility(View.VISIBLE);
						}else{
							TextView text_update = (TextView) findViewById(R.id.text_update);
							text_update.setVisibility(View.GONE);
						}
					} else {
						retCode = response.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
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
	 * Public with a View parameter so it can serve as a click handler; it just closes the screen.
	 */
	public void back(View v){
		finish();
	}
}
