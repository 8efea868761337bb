/*
 * onCreate checks the order, inflates the payment layout into the fragment container and fills it
 * from the order; pay passes the order number and amount to PayService and reports by toast. The
 * caller learns the outcome only through the result code.
 */
package com.dravodex.app.alipay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.stub.PayService;
import com.dravodex.app.R;
import com.dravodex.app.domain.StoreOrder;

/**
 * Online payment of an order (extra "order", a StoreOrder whose paycost is the amount). It shows
 * the receiver, the phone and the amount; the pay button asks the payment service to pay. Only a
 * payment that went through ends the screen with RESULT_OK; otherwise the user stays here, and
 * leaving gives RESULT_CANCELED. The order itself is not changed here.
 */
public class PayDemoActivity extends Activity {

	private StoreOrder order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_main);
		order = (StoreOrder) getIntent().getSerializableExtra("order");
		// Without an order there is nothing to pay, so the screen closes at once and the caller
		// gets RESULT_CANCELED.
		if (order == null) {
			Toast.makeText(this, "订单信息有误，无法支付", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		ViewGroup fragment = (ViewGroup) findViewById(R.id.fragment);
		// The views looked up below live in this inflated layout, so it must be attached before
		// findViewById.
		getLayoutInflater().inflate(R.layout.pay_external, fragment, true);

		TextView text_receiver = (TextView) findViewById(R.id.text_receiver);
		TextView text_telphone = (TextView) findViewById(R.id.text_telphone);
		TextView text_actpay = (TextView) findViewById(R.id.text_actpay);
		text_receiver.setText(order.getReceiverby());
		text_telphone.setText(order.getTelephone());
		text_actpay.setText(String.format("￥%.2f", getAmount()));

		Button pay = (Button) findViewById(R.id.pay);
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}

	private double getAmount() {
		// A missing paycost is shown and paid as 0, i.e. "￥0.00"; 12.5 shows as "￥12.50".
		return order.getPaycost() == null ? 0 : order.getPaycost();
	}

	private void pay() {
		// A false result keeps the screen open so the user can press pay again.
		if (PayService.pay(order.getOrdernum(), getAmount())) {
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
		}
	}

	public void back(View v) {
		finish();
	}
}
