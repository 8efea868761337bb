/*
 * Lets a shop admin view and edit the shop's delivery settings: opening hours, starting amount,
 * free-delivery amount, charge, delivery scope, and whether offline and online payment are
 * accepted. onCreate wires the form and calls shopinfo, which posts getShopDetail for the
 * application's admin shop number and fills both the form and fields that cannot be edited here.
 * save() reads the form, applies defaults, checks the input and posts updateShopInfo with a whole
 * shop object, so the record's other fields go back as loaded. paytype flips the two payment flags
 * that save() sends, and one progress dialog is shared by both requests.
 */
package com.dravodex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.dravodex.app.widget.CustomProgressDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FreightActivity extends Activity{
	/**
	 * These are filled by shopinfo and sent back by save(). Until that reply arrives they are
	 * null, and org.json's put with a null value removes the key, so those keys would be left out.
	 */
	Long id;
	CustomProgressDialog progressDialog;
	String shopname,shopaddr,manifesto,phonenum,citycode,isvalid;
	Double longitude,latitude;
	String starttime,lasttime,scope;
	Long wholecity;
	/**
	 * Amounts are whole numbers. They appear in the form as decimal text and are parsed back with
	 * Long.valueOf.
	 */
	Long startfreight;
	Long freecharge;
	Long charge;
	String shopnum,loadedScope;
	EditText btn_starttime,btn_lasttime,btn_charge2,btn_startfreight,btn_expenses,btn_scope;
	Button btn_save;
	private TextView text_payoffline,text_payonline;
	/**
	 * These defaults (offline on, online off) hold until the server reply sets the flags.
	 */
	private boolean payoffline=true,payonline=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freight);
		// Keeps the soft keyboard hidden when the screen opens, although the first field is an
		// EditText.
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// A single dialog serves both requests, and every reply path dismisses it.
		progressDialog = CustomProgressDialog.createDialog(this);
		btn_charge2=(EditText) findViewById(R.id.btn_charge2);
		btn_starttime=(EditText) findViewById(R.id.btn_starttime);
		btn_lasttime=(EditText) findViewById(R.id.btn_lasttime);
		btn_scope=(EditText) findViewById(R.id.btn_scope);
		// Each time field opens a picker tied to that field instead of being typed into.
		btn_starttime.setOnClickListener(new TimeOnClick());
		btn_lasttime.setOnClickListener(new TimeOnClick2());
		
		text_payoffline = (TextView)findViewById(R.id.text_payoffline);
		text_payonline = (TextView)findViewById(R.id.text_payonline);
		btn_startfreight=(EditText) findViewById(R.id.btn_startfreight);
		btn_expenses=(EditText) findViewById(R.id.btn_expenses);	
		
	 	shopinfo();
	 	
		btn_save=(Button)findViewById(R.id.btn_save);//点击保存
		btn_save.setOnClickListener(new View.OnClickListener() { 
                    @Override  
                    public void onClick(View v) {  
                    	save();
                    }
        }); 
	}
	
	/**
	 * Loads the shop record. When data is present it fills the six form fields, keeps the other
	 * fields for save(), and sets the two payment flags and their look. A null data value only
	 * shows a prompt and leaves the form empty.
	 */
	private void shopinfo() {
		String adminShopnum = IHDApplication.getInstance().getAdminShopnum();
		JSONObject jsParams = new JSONObject();
        try {
			jsParams.put("type", "getShopDetail");
			jsParams.put("shopnum", adminShopnum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		IHDHttpClient.postJson(FreightActivity.this, "/dravodex/UserService", jsParams, new JsonHttpResponseHandler() { 
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) { 
				try { 
					// A missing or null "data" value (a shop with no delivery settings yet) gives
					// null. A non-object one makes getJSONObject throw, which goes to the catch below.
					JSONObject data = response.isNull("data") ? null : response.getJSONObject("data"); 
					if(data==null){
						IHDUtils.showMessage("\u8bf7\u586b\u5199\u60a8\u7684\u914d\u9001\u8bbe\u7f6e");
						progressDialog.dismiss();
					}else{
						starttime = IHDUtils.getJsonString(data, "starttime");
						lasttime = IHDUtils.getJsonString(data, "endtime");
						startfreight = IHDUtils.getJsonLong(data, "startcharge", 0L);
						freecharge = IHDUtils.getJsonLong(data, "freecharge", 0L);
						scope = IHDUtils.getJsonString(data, "scope");
						charge = IHDUtils.getJsonLong(data, "charge", 0L);
						btn_starttime.setText(starttime);
						btn_lasttime.setText(lasttime);
						btn_startfreight.setText(String.valueOf(startfreight));
						btn_expenses.setText(String.valueOf(freecharge));
						btn_scope.setText(String.valueOf(scope));
						btn_charge2.setText(String.valueOf(charge));
						
						
						
						// These fields cannot be edited on this screen. They are kept so save()
						// can send them back unchanged.
						shopaddr = IHDUtils.getJsonString(data, "shopaddr");
						loadedScope = IHDUtils.getJsonString(data, "scope");
						shopname = IHDUtils.getJsonString(data, "shopname");
						id = IHDUtils.getJsonLong(data,"id");
						shopnum = IHDUtils.getJsonString(data, "shopnum");
						
						manifesto = IHDUtils.getJsonString(data, "manifesto");
			            longitude = IHDUtils.getJsonDouble(data,"longitude");
						latitude = IHDUtils.getJsonDouble(data,"latitude");
						phonenum = IHDUtils.getJsonString(data,"phonenum");
						wholecity = IHDUtils.getJsonLong(data,"wholecity");
						isvalid = IHDUtils.getJsonString(data,"isvalid");
						
						String payoff = IHDUtils.getJsonStringNull(data,"payoffline");
						String payon = IHDUtils.getJsonStringNull(data,"payonline");
						
						// Offline payment counts as on unless the stored value equals exactly the
						// string save() writes for false. A missing value counts as on.
						if(payoff==null || !payoff.equals("\u5426")){
							payoffline = true;
							text_payoffline.setCompoundDrawablesWithIntrinsicBounds(getResources()
									.getDrawable(R.drawable.selected), null, null, null);
							text_payoffline.setTextColor(getResources().getColor(R.color.main_green));
						}else{
							payoffline = false;
							text_payoffline.setCompoundDrawablesWithIntrinsicBounds(getResources()
									.getDrawable(R.drawable.unselected), null, null, null);
							text_payoffline.setTextColor(getResources()
									.getColor(R.color.text_list_item_title));
						}
						
						// Online payment is the reverse: it is on only when the stored value
						// equals exactly the string save() writes for true.
						if(payon==null || !payon.equals("\u662f")){
							payonline = false;
							text_payonline.setCompoundDrawablesWithIntrinsicBounds(getResources()
									.getDrawable(R.drawable.unselected), null, null, null);
							text_payonline.setTextColor(getResources()
									.getColor(R.color.text_list_item_title));
						}else{
							payonline = true;
							text_payonline.setCompoundDrawablesWithIntrinsicBounds(getResources()
									.getDrawable(R.drawable.selected), null, null, null);
							text_payonline.setTextColor(getResources()
									.getColor(R.color.main_green));
						}
						
						progressDialog.dismiss();
					}
				} catch (JSONException e) { 
					e.printStackTrace();
 				    IHDUtils.showNetErrorMessage();
					progressDialog.dismiss();
				} 
			}
			// Error replies come through one of two overloads, depending on whether the body
			// parsed as JSON or arrived as plain text. Both give the same message.
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				progressDialog.dismiss();
		    } 
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable){
				IHDUtils.showNetErrorMessage();
				progressDialog.dismiss();
		    }
		});
	}

	
	/**
	 * Builds the whole shop object from the loaded fields plus the form, then posts it. It stops
	 * without posting when scope is blank or an amount does not parse.
	 */
	private void save() {
	    // The dialog is shown before any checks, so each early return below has to dismiss it
	    // itself.
	    progressDialog.setMessage("\u6b63\u5728\u4fdd\u5b58...");
	    progressDialog.show();
	     //保存
		String starttime1 = btn_starttime.getText().toString().trim();
		String lasttime1 = btn_lasttime.getText().toString().trim();
		String startfreight1 = btn_startfreight.getText().toString().trim();
		String freecharge = btn_expenses.getText().toString().trim();	
		String scope = btn_scope.getText().toString().trim(); 
		String charge = btn_charge2.getText().toString().trim();	
		citycode = IHDApplication.getInstance().getCityCode();
		JSONObject jsParams = new JSONObject();
	    try {
			jsParams.put("type", "updateShopInfo");
		    {
		    	// The object carries every field of the record, so fields this screen cannot edit
		    	// go back with the values shopinfo loaded.
		    	JSONObject shop = new JSONObject();
		    	shop.put("shopaddr", shopaddr);
		    	shop.put("scope",loadedScope);
				shop.put("shopname", shopname);
				shop.put("id", id);
				shop.put("shopnum",shopnum);
				shop.put("manifesto", manifesto);
			 	shop.put("longitude", longitude);
				shop.put("latitude", latitude);
				shop.put("phonenum", phonenum);
				shop.put("wholecity", wholecity);
				shop.put("isvalid", isvalid);
				shop.put("citycode", citycode);
				// Each flag becomes one of two fixed strings, the same ones shopinfo compares
				// against when loading.
				shop.put("payoffline", payoffline?"\u662f":"\u5426");
				shop.put("payonline", payonline?"\u662f":"\u5426");
				
			 	// toString().trim() never gives null, so only the length test matters. A blank
			 	// start time sends "7:00" and a blank end time sends "22:00".
			 	if (starttime1!=null && starttime1.length()>0) {
					shop.put("starttime", starttime1);
				}else {
					shop.put("starttime", "7:00");
				}
			 	
				if (lasttime1!=null && lasttime1.length()>0) {
					shop.put("endtime", lasttime1);
				} else {
					shop.put("endtime", "22:00");
				}
				
				// A blank amount sends 0. For example, "15" sends 15L.
				if (startfreight1!=null && startfreight1.length()>0) {
					// Amounts must be whole numbers. Long.valueOf throws NumberFormatException for
					// text like "12.5" or a number too long for a long; the catch below then stops
					// the save.
					shop.put("startcharge", Long.valueOf(startfreight1));
				}else {
					shop.put("startcharge", 0L);
				}
				
				if (freecharge!=null && freecharge.length()>0){
					shop.put("freecharge", Long.valueOf(freecharge));	
				}else {
					shop.put("freecharge",0L);
				}
				
				if (charge!=null && charge.length()>0){
					shop.put("charge", Long.valueOf(charge));
				}else {
					shop.put("charge",0L);
				}
				
				// Scope is required. The form value replaces the loaded one put earlier, and a
				// blank field stops the save with a message before any request is sent.
				if (scope!=null && scope.length()>0){
					shop.put("scope", scope);
				}else {
					progressDialog.dismiss();
					IHDUtils.showMessage("\u9001\u8d27\u8303\u56f4\u4e0d\u80fd\u4e3a\u7a7a");
					return;					
				}
				
			    jsParams.put("shop", shop);
		    }
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			progressDialog.dismiss();
			IHDUtils.showMessage("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u91d1\u989d");
			return;
		}
		IHDHttpClient.postJson(FreightActivity.this, "/dravodex/UserService", jsParams, new JsonHttpResponseHandler() { 
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) { 
				try { 
					// A true result shows the success message and false shows the failure message.
					// A missing or non-boolean data value throws and is reported as a network
					// error.
					boolean data = response.getBoolean("data"); 
					if(data){				
						progressDialog.dismiss();
						IHDUtils.showMessage("\u4fdd\u5b58\u6210\u529f\u3002");
					}else{
						IHDUtils.showMessage("\u4fdd\u5b58\u5931\u8d25\u3002");
						progressDialog.dismiss();
					}	
				} catch (JSONException e) { 
					e.printStackTrace();
 				    IHDUtils.showNetErrorMessage();
					progressDialog.dismiss();
				} 
			}
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				progressDialog.dismiss();
		    } 
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable){
				IHDUtils.showNetErrorMessage();
				progressDialog.dismiss();
		    }  
		});
		
	}
		
	/**
	 * Passes the start-time field to DateTimePickerDialog. TimeOnClick2 does the same for the
	 * end-time field.
	 */
	private final class TimeOnClick implements View.OnClickListener {
    	public void onClick(View v) {
			DateTimePickerDialog picker = new DateTimePickerDialog(FreightActivity.this);
			picker.dateTimePickDialog(btn_starttime,0);
    	}
    }
	private final class TimeOnClick2 implements View.OnClickListener {
	    public void onClick(View v) {
	
		    DateTimePickerDialog picker = new DateTimePickerDialog(FreightActivity.this);
		    picker.dateTimePickDialog(btn_lasttime,0); 
	    }
    }
	
	/**
	 * Handles taps on the two payment options, told apart by view id. Each flag flips on its own,
	 * so both can end up on or both off, and save() sends them as they stand.
	 */
	public void paytype(View v) {
		if(v.getId()==R.id.text_payoffline){
			TextView text_payoffline = (TextView)v;
			if (payoffline) {
				payoffline = false;
				text_payoffline.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.unselected), null, null, null);
				text_payoffline.setTextColor(getResources()
						.getColor(R.color.text_list_item_title));
			} else {
				payoffline = true;
				text_payoffline.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.selected), null, null, null);
				text_payoffline.setTextColor(getResources()
						.getColor(R.color.main_green));
			}
		}else if(v.getId()==R.id.text_payonline){
			TextView text_payonline = (TextView)v;
			if (payonline) {
				payonline = false;
				text_payonline.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.unselected), null, null, null);
				text_payonline.setTextColor(getResources()
						.getColor(R.color.text_list_item_title));
			} else {
				payonline = true;
				text_payonline.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.selected), null, null, null);
				text_payonline.setTextColor(getResources()
						.getColor(R.color.main_green));
			}
		}
	}
	
	
	/**
	 * Closes the screen without saving, so any unsaved edits are lost.
	 */
	public void back(View v) {
		finish();
	}
}
