/*
 * Lists the payment services returned for the chosen product and opens the chosen service's
 * billing page in WebViewActivity. onCreate closes the wait dialog left by the product screen and
 * copies item, price and the service JSON into static fields. onResume parses that JSON into
 * parallel name and id lists and builds one button per service. A tap builds the billing URL from
 * service id, price, item and a tracking id, runs it through WebUtil.getAppBillingParamString,
 * starts WebViewActivity and finishes.
 */
package piwi.tw.inappbilling.billingcp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import piwi.tw.inappbilling.util.ResourceUtil;
import piwi.tw.inappbilling.util.WaitDialog;
import piwi.tw.inappbilling.util.WebUtil;
import piwi.tw.inappbilling.util.WebViewActivity;
import piwi.tw.inappbilling.util.exception.InAppBillingException;
import piwi.tw.inappbilling.util.track.GetTrackParams;
import piwi.tw.inappbilling.util.urlcontent.AdvControl;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;

public class ServiceChoiceActivity extends Activity {
	/**
	 * These are filled in onCreate and read later by onResume and getFullToBillinPurchase.
	 */
	private static String _item;
	private static int _price;
	private static String _serviceResult;
	/**
	 * Index i of _btnNames and _serviceid describe the same service.
	 */
	private static List<String> _btnNames = new ArrayList<String>();
	private static List<String> _serviceid = new ArrayList<String>();
	private Button[] _serviceBtns = null;
	private static Activity SERVICE_CHOICE_ACTIVITY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "activity_service_choice"));

		SERVICE_CHOICE_ACTIVITY = this;

		// Closes the dialog shown when a product button was tapped on the previous screen.
		WaitDialog wd = WaitDialog.createInstance();
		wd.close();

		Bundle extra = this.getIntent().getExtras();
		_item = extra.getString("item");
		_price = extra.getInt("price");
		_serviceResult = extra.getString("serviceresult");

		AdvControl adv = new AdvControl(this, "advWebView2");
		adv.start(ContentSetting.createInstance().getAdvUrl());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Buttons are built on the first resume only, so each service shows once.
		if (_serviceBtns != null) return;
		// Parsing must come first, since setServiceBtn reads _serviceid by the same index as each
		// name.
		this.setServiceDetail(_serviceResult);
		this.setServiceBtn(_btnNames.toArray());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ContentSetting.createInstance().unRegisterAll();
	}

	public void setServiceBtn(Object[] btnNames) {
		_serviceBtns = new Button[btnNames.length];
		for (int i = 0; i < _serviceBtns.length; i++) {
			_serviceBtns[i] = new Button(this);
			_serviceBtns[i].setText(btnNames[i].toString());
			LinearLayout l = (LinearLayout) findViewById(ResourceUtil.getId(this, "serviceLayout"));
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			l.addView(_serviceBtns[i], params);

			// Each button captures its own service id, so the URL built on a tap matches the
			// label.
			setServiceBtnAction(_serviceBtns[i], _serviceid.get(i));
		}
	}

	public void setServiceDetail(String result) {
		try {
			// Both lists are cleared together so their indexes stay aligned.
			_btnNames.clear();
			_serviceid.clear();
			JSONObject obj = new JSONObject(result);
			// Expects a "Table" array whose entries have FactoryName and StoreProductServiceId.
			JSONArray arrObj = obj.getJSONArray("Table");
			for (int i = 0; i < arrObj.length(); i++) {
				_btnNames.add(arrObj.getJSONObject(i).getString("FactoryName"));
				_serviceid.add(arrObj.getJSONObject(i).getString("StoreProductServiceId"));
			}

		} catch (Exception ex) {
			InAppBillingException.process(SERVICE_CHOICE_ACTIVITY, "setServiceDetail","擷取服務資訊錯誤：" + ex.getLocalizedMessage());
		}
	}

	public String getFullToBillinPurchase(String serviceid) {

		// With serviceid "S1", price 30 and item "gem10" this gives
		// base?serviceid=S1&price=30&item=gem10, then the trackId part.
		StringBuilder sb = new StringBuilder(ContentSetting.createInstance().getToMycardBillingUrl())
				.append("?serviceid=").append(serviceid).append("&price=").append(_price).append("&item=").append(_item);
		try {
			// "&trackId=" is appended before getTrackId runs, so if it throws, the URL ends with
			// an empty trackId.
			sb.append("&trackId=").append(GetTrackParams.getTrackId(this));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Log.i("getFullToBillinPurchase", sb.toString());
		Log.i("getFullToBillinPurchase", WebUtil.getAppBillingParamString(this, sb.toString()));
		// The conversion runs twice, once for the log line above and once for the returned value.
		return WebUtil.getAppBillingParamString(this, sb.toString());
	}

	public void setServiceBtnAction(Button btn, String serviceid) {
		final Activity context = this;
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("url", getFullToBillinPurchase(serviceid));
					// With CLEAR_TOP and finish(), this screen is not left on the back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();

				} catch (Exception ex) {
					InAppBillingException.process(SERVICE_CHOICE_ACTIVITY, "setServiceBtnAction", ex.getLocalizedMessage());
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
