/*
 * Lets the user edit one saved delivery address. onCreate fills the form from the extras that
 * SelectAddressActivity's edit action sends. The confirm button checks the four fields and the
 * phone number, then save() posts the changed address to ReceiveaddrService with type "change".
 * The address id and default flag are passed unchanged from the extras into the request. save()
 * shows a progress dialog that each response path dismisses, and a true "data" reply finishes the
 * activity so the address list reloads in its onStart.
 */
package com.dravodex.app;

import android.app.Activity;
import android.content.Intent;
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

public class ReviseAddressActivity extends Activity {
    EditText  shdz, shrname, telnumber, mph;
    String address, linkman, phone, housenumber;
    TextView nowadress;
    /**
     * Overwritten in onCreate by the "defaultaddr" extra, so this initial value lasts only until
     * then, and a missing extra leaves it null.
     */
    String defaultaddr = "1";
    CustomProgressDialog progressDialog;
    String nowadresstext;
    /**
     * Server id of the address being edited; it is 0 when the launching intent has no "id" extra.
     */
    Long addrId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressnew2);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        progressDialog = CustomProgressDialog.createDialog(this);

        shdz = (EditText) findViewById(R.id.shdz);
        shrname = (EditText) findViewById(R.id.shrname);
        telnumber = (EditText) findViewById(R.id.telnumber);
        mph = (EditText) findViewById(R.id.mph);

        Intent intent = getIntent();
        // The key is spelled "adress", matching what SelectAddressActivity puts, so a different
        // spelling here would leave the field empty.
        address = intent.getStringExtra("adress");
        linkman = intent.getStringExtra("linkman");
        phone = intent.getStringExtra("phone");
        housenumber = intent.getStringExtra("housenumber");
        defaultaddr = intent.getStringExtra("defaultaddr");
        addrId = intent.getLongExtra("id",0);

        shrname.setText(linkman);
        telnumber.setText(phone);
        mph.setText(housenumber);
        shdz.setText(address);

        // The application's address is read once; nowadresstext keeps that snapshot, so the button
        // below fills in the value from when the screen was created.
        String address_dw = IHDApplication.getInstance().getAddress();
        nowadress = (TextView) findViewById(R.id.adress);
        nowadress.setText(address_dw);
        nowadresstext = nowadress.getText().toString().trim();

        Button sydqwz = (Button) findViewById(R.id.sydqwz);
        sydqwz.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shdz.setText(nowadresstext);
            }
        });

        Button adresssure = (Button) findViewById(R.id.adresssure);
        adresssure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fields are reread at submit time into the same members that save() serialises,
                // so the user's edits replace the values that came from the intent.
                linkman = shrname.getText().toString().trim();
                phone = telnumber.getText().toString().trim();
                address = shdz.getText().toString().trim();
                housenumber = mph.getText().toString().trim();
                if (linkman == null||linkman.length()==0||phone == null||phone.length()==0||address == null
                        || address.length()==0||housenumber == null||housenumber.length()==0 ) {
                    IHDUtils.showMessage("请填入完整信息");
                } else {
                    // Mainland China mobile number: 1[3,5-9]x followed by 8 digits
                    Pattern p = Pattern.compile("^((13[0-9])|(15[0-9])|(16[0-9])" +
                            "|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
                    // matches() needs the whole string to fit, so exactly 11 digits pass:
                    // "13812345678" is accepted, while "1381234567" (10 digits) or "14812345678"
                    // (second digit 4) is rejected.
                    Matcher m = p.matcher(phone);
                    if (!m.matches()) {
                        Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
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
        final String userphone = IHDApplication.getInstance().getMobilenum();
        // The body is {"type":"change","addr":{...}}, and the phone number held by the application
        // goes in as userphone beside the address fields.
        JSONObject jsParams = new JSONObject();
        try {
            jsParams.put("type","change");
            JSONObject addr = new JSONObject();
            addr.put("linkman",linkman);
            addr.put("phone",phone);
            addr.put("address",address);
            addr.put("housenumber",housenumber);
            addr.put("defaultaddr",defaultaddr);
            addr.put("userphone",userphone);
            addr.put("id",addrId);
            jsParams.put("addr",addr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        IHDHttpClient.postJson(this, "/dravodex/ReceiveaddrService", jsParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // getBoolean throws when "data" is missing or not a boolean, which lands in
                    // the catch and is shown as a network error.
                    boolean data = response.getBoolean("data");
                    if ( data == true ) {
                        IHDUtils.showMessage("数据保存成功。");
                        progressDialog.dismiss();
                        // Finishing returns to the address list, whose onStart fetches the list
                        // again and so shows the edit.
                        finish();
                    }else {
                       IHDUtils.showMessage("保存失败。");
                        progressDialog.dismiss(); }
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
    /**
     * Click handler that closes the screen without saving.
     */
    public void back(View view) {
        this.finish();
    }
}
