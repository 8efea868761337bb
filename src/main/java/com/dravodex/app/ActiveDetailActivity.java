/*
 * Shows one promotional activity passed in the launching Intent under "active" as a serializable
 * map, fills the image and text views from it, and lets a logged-in user register for it. onCreate
 * stores the map in activeItem, which joinActive later reads for "favinfonum". The confirm button
 * first checks the mobile number kept by the application singleton. With a number it posts the
 * registration; without one it shows a dialog that can close this screen and open LoginActivity.
 * The server's answer is shown as a short message.
 */
package com.dravodex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zf.iosdialog.widget.AlertDialog;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveDetailActivity extends BaseActivity{
	
	private DisplayImageOptions options;
	/**
	 * Replaced in onCreate by the map from the Intent, so joinActive depends on onCreate having
	 * run and on the map carrying the keys read here.
	 */
	private HashMap<String, Object> activeItem = new HashMap<String, Object>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_active_detail);
		
		// Images are cached on disk only, and RGB_565 uses two bytes per pixel instead of four.
		// The placeholder drawable covers loading, a null URI and failure.
		options=new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.resetViewBeforeLoading(true)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		activeItem = (HashMap<String, Object>)getIntent().getExtras().getSerializable("active");
		
		ImageView image_active = (ImageView) findViewById(R.id.image_active);
		String mp = (String) activeItem.get("detailimage");
		// If the map has no "detailimage", no image is requested and the view keeps whatever the
		// layout gives it.
		if (mp != null) {
			String headPicURI = "http://fs.example:6201/files/favourable/" + mp;
			imageLoader.displayImage(headPicURI, image_active,options);
		}
		
		TextView text_title = (TextView) findViewById(R.id.text_title);
		text_title.setText((String)activeItem.get("title"));
		
		TextView text_description = (TextView) findViewById(R.id.text_description);
		text_description.setText((String)activeItem.get("description"));
		
		Button btn_confrim = (Button) findViewById(R.id.btn_confrim);
		btn_confrim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String mobilenum = IHDApplication.getInstance().getMobilenum();
				// A null or empty number counts as not logged in.
				if(mobilenum != null && mobilenum.length() != 0) {
					joinActive();
				} else {
					new AlertDialog(ActiveDetailActivity.this).builder()
					.setTitle("未登录")
					.setMsg("你还未登录系统，请先登录哦！")
					.setCancelable(false)
					.setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}).setPositiveButton("去登录系统", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Finishing before starting the login screen keeps this screen off the
							// back stack behind it.
							ActiveDetailActivity.this.finish();
							Intent intent = new Intent(ActiveDetailActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}).show();
				}
			}
		});
	}
	
	/**
	 * Builds a nested request of the form {type:"favourablereg", favourablereg:{...}} with the
	 * user's phone, address, coordinates and city code from the application singleton plus the
	 * activity number. The inner object is filled after it is attached, which works because the
	 * outer object holds a reference to it.
	 */
	private void joinActive() {
		String favinfonum = (String) activeItem.get("favinfonum");
		
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "favourablereg");
			JSONObject favourablereg = new JSONObject();
			jsParams.put("favourablereg", favourablereg);
			favourablereg.put("userphone", IHDApplication.getInstance().getMobilenum());
			favourablereg.put("regaddr", IHDApplication.getInstance().getAddress());
			favourablereg.put("latitude", IHDApplication.getInstance().getLatitude());
			favourablereg.put("longitude", IHDApplication.getInstance().getLongitude());
			favourablereg.put("favinfonum", favinfonum);
			favourablereg.put("citycode", IHDApplication.getInstance().getCityCode());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/UserService", jsParams, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					String retCode = response.getString("code");
					// A null code or "000000" counts as success. Then "data" 0 means an earlier
					// registration exists and 1 means a new one; any other value shows nothing.
					// For any other code the server's "message" is shown. A missing field raises
					// JSONException and falls through to the network error message.
					if(retCode == null || retCode.equals("000000")) {
						int ret = response.getInt("data");
						if (ret == 0) {
							IHDUtils.showMessage("你之前已经报过名了哦。");
						} else if (ret == 1) {
							IHDUtils.showMessage("活动报名成功！");
						}
					} else {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
					}
				} catch (JSONException e) {
					IHDUtils.showNetErrorMessage();
				}
			}

			// The two onFailure overloads handle error bodies that parse as JSON and those that do
			// not. Both show the same message.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
			}
		});
	}
	
	public void back(View view){
		finish();
	}
}
