/*
 * Collects free-text feedback and posts it, together with the logged-in user's phone number, to
 * the user service as a feedback request. The save button calls suggestion, which rejects empty
 * text before sending. A progress dialog stays up until one of the response callbacks dismisses
 * it.
 */
package com.dravodex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.dravodex.app.widget.CustomProgressDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionActivity extends Activity {
	Button save;
	EditText edit_text;
	String suggest; 
	CustomProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		progressDialog=CustomProgressDialog.createDialog(this);
		save=(Button)findViewById(R.id.save);
		edit_text=(EditText) findViewById(R.id.edit_text);
		save.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				suggestion();
				
			}
		});
	}
	private void suggestion(){
		
		suggest=edit_text.getText().toString();
		// Empty text stops here with a prompt and sends nothing.
		if(suggest==null||suggest.length()<0||suggest.equals("")){
			IHDUtils.showMessage("您还没有填写内容。");
		}else{
			String userphone =IHDApplication.getInstance().getMobilenum();
			JSONObject jsParams = new JSONObject();
			try {
				jsParams.put("type", "feedback");
				// Nested request: type sits at the top level, and the suggestion and phone number
				// go under feedback.
				JSONObject feedback = new JSONObject();
				feedback.put("suggest", suggest);
				feedback.put("userphone", userphone);
				jsParams.put("feedback", feedback);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			progressDialog.show();
			IHDHttpClient.postJson(this, "/dravodex/UserService", jsParams, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						// The boolean data field decides the outcome. A missing or unreadable
						// field throws JSONException and is reported as a network error.
						boolean data = response.getBoolean("data");
						if(data){
							IHDUtils.showMessage("提交成功,感谢您宝贵的意见。");
							progressDialog.dismiss();
							// The screen closes only on confirmed success. On failure it stays
							// open with the text kept, so the user can submit again.
							finish();
						}else{
							IHDUtils.showMessage("提交失败。");
							progressDialog.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						IHDUtils.showNetErrorMessage();
						progressDialog.dismiss();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					IHDUtils.showNetErrorMessage();
					progressDialog.dismiss();
				}
		        @Override
		        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		        	IHDUtils.showNetErrorMessage();
		        	progressDialog.dismiss();
	            }
			});
		  }
	}
	/**
	 * Closes the screen without sending, discarding the typed text.
	 */
	public void back(View v){
		finish();
	}
}
