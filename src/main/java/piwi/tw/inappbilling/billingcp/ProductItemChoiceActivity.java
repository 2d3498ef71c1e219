/*
 * Reads a JSON product list from the "result" intent extra, shows one button per product, and on a
 * tap fetches payment-service data for that product's price with GetUrlContentTask. The task calls
 * back taskCompletionResult, which passes the chosen item code, price and service response to
 * ServiceChoiceActivity and closes this screen. Static parallel arrays hold the parsed products
 * and are shared by the parser, the click handlers and the callback. SELECT_INDEX carries the
 * tapped position from the click to the callback.
 */
package piwi.tw.inappbilling.billingcp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import piwi.tw.inappbilling.util.GetUrlContentTask;
import piwi.tw.inappbilling.util.ITaskDelegate;
import piwi.tw.inappbilling.util.ResourceUtil;
import piwi.tw.inappbilling.util.WaitDialog;
import piwi.tw.inappbilling.util.exception.InAppBillingException;
import piwi.tw.inappbilling.util.urlcontent.AdvControl;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;

public class ProductItemChoiceActivity extends Activity implements ITaskDelegate {
	/**
	 * Parallel to the buttons: entry i of _items and _prices belongs to button i. They are static,
	 * so they are shared across instances of this activity.
	 */
	private static String[] _items;
	private static int[] _prices;
	private static List<String> _btnNames = new ArrayList<String>();
	private Button[] _productBtns = null;
	/**
	 * Written in a button's click handler and read in taskCompletionResult to pick the matching
	 * item and price.
	 */
	private static int SELECT_INDEX = 0;
	private static Activity PRODUCT_CHOICE_ACTIVITY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PRODUCT_CHOICE_ACTIVITY = this;
		setContentView(ResourceUtil.getLayoutId(this, "activity_product_choice"));

		// The launching intent must carry extras with a "result" string holding a JSON object with
		// a ProductItemPriceList array.
		String result = this.getIntent().getExtras().getString("result");
		this.setProductDetail(result);
		// Must follow setProductDetail, because each button's action reads _prices at its own
		// index.
		this.setProductBtn(_btnNames.toArray());

		AdvControl adv = new AdvControl(this, "advWebView1");
		adv.start(ContentSetting.createInstance().getAdvUrl());

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ContentSetting.createInstance().unRegisterAll();
	}

	/**
	 * Arrays are reallocated only when the size changes. With zero length they are left as they
	 * were, and the parse loop then writes nothing.
	 */
	private static void initParamsArray(int length) {
		if (length == 0)
			return;

		if (_items == null || _items.length != length)
			_items = new String[length];

		if (_prices == null || _prices.length != length)
			_prices = new int[length];
	}

	public void setProductDetail(String result) {
		try {
			_btnNames.clear();
			JSONObject obj = new JSONObject(result);
			JSONArray arrObj = obj.getJSONArray("ProductItemPriceList");
			initParamsArray(arrObj.length());

			for (int i = 0; i < arrObj.length(); i++) {

				StringBuffer sb = new StringBuffer(arrObj.getJSONObject(i).getString("name")).append(" 數量:")
						.append(arrObj.getJSONObject(i).getInt("amount")).append(" 價格 ")
						.append(arrObj.getJSONObject(i).getInt("price")).append("元");
				_btnNames.add(sb.toString());
				_prices[i] = arrObj.getJSONObject(i).getInt("price");
				_items[i] = new StringBuilder(arrObj.getJSONObject(i).getString("item"))
						.append(arrObj.getJSONObject(i).getInt("amount")).toString();

			}

		} catch (Exception ex) {
			// A JSON failure partway through keeps the entries parsed before it and reports
			// through InAppBillingException.
			InAppBillingException.process(PRODUCT_CHOICE_ACTIVITY, "setProductDetail", ex.getLocalizedMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void setProductBtn(Object[] btnNames) {
		_productBtns = new Button[btnNames.length];
		for (int i = 0; i < _productBtns.length; i++) {
			_productBtns[i] = new Button(this);
			_productBtns[i].setText(btnNames[i].toString());
			LinearLayout l = (LinearLayout) findViewById(ResourceUtil.getId(this, "billingLayout"));
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			l.addView(_productBtns[i], params);
			// Passing i ties each button to its own slot in _prices and _items.
			setProductBtnAction(_productBtns[i], i);

		}
	}

	public void setProductBtnAction(Button btn, int index) {
		final int price = _prices[index];
		final Activity context = this;
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try {
					// Set before the task starts so the completion callback reads this button's
					// slot.
					SELECT_INDEX = index;
					GetUrlContentTask task = new GetUrlContentTask(context, (ITaskDelegate) context);
					// The price is appended directly to the service-list address, for example base
					// + "30".
					StringBuilder sb = new StringBuilder(String.valueOf(ContentSetting.createInstance().getMycardBillingServiceList()))
							.append(price);
					task.execute(sb.toString(), null, null);
					WaitDialog wd = WaitDialog.createInstance();
					// This dialog is closed in ServiceChoiceActivity.onCreate once the next screen
					// opens.
					wd.show(context, "請稍後", "讀取金流資訊");
				} catch (Exception ex) {
					InAppBillingException.process(PRODUCT_CHOICE_ACTIVITY, "ProductBtnAction", ex.getLocalizedMessage());
				}
			}
		});
	}

	@Override
	public void taskCompletionResult(String result) {
		Intent i = new Intent(this, ServiceChoiceActivity.class);
		i.putExtra("item", _items[SELECT_INDEX]);
		i.putExtra("price", _prices[SELECT_INDEX]);
		i.putExtra("serviceresult", result);
		// CLEAR_TOP together with finish() leaves this screen off the back stack.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

}
