/*
 * Entry screen of the billing flow. On creation it stores the launch extras, or the defaults from
 * Setting, as user data in shared preferences, then starts loading the remote settings and wires
 * two buttons. One button opens InGameMainActivity and closes this screen. The other downloads the
 * product price list with GetUrlContentTask, whose result comes back through taskCompletionResult
 * and is passed on to ProductItemChoiceActivity. The static MAIN_ACTIVITY field holds the running
 * instance so that helpers such as AdvControl and NoticeText can reach it.
 */
package piwi.tw.inappbilling.ingame;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import piwi.tw.inappbilling.billingcp.ProductItemChoiceActivity;
import piwi.tw.inappbilling.util.GetUrlContentTask;
import piwi.tw.inappbilling.util.ITaskDelegate;
import piwi.tw.inappbilling.util.ResourceUtil;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.WaitDialog;
import piwi.tw.inappbilling.util.event.IPurchaseResultEvent;
import piwi.tw.inappbilling.util.exception.InAppBillingException;
import piwi.tw.inappbilling.util.urlcontent.AdvControl;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;
import piwi.tw.inappbilling.util.urlcontent.NoticeLoad;

public class PiwiBillingMainActivity extends Activity implements ITaskDelegate {
	public static PiwiBillingMainActivity PURCHASE_MAIN= new PiwiBillingMainActivity();
	public static  PiwiBillingMainActivity createInstance(){
		return PURCHASE_MAIN;
	}
	public static Activity MAIN_ACTIVITY;
	public static IPurchaseResultEvent _register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout id is looked up by name at runtime through ResourceUtil rather than through a
		// compiled resource class.
		setContentView(ResourceUtil.getLayoutId(this,"activity_piwibilling"));
		Bundle bd = this.getIntent().getExtras();
		// Without extras the Setting defaults are stored, so later readers of these preferences,
		// such as WebUtil.getAppBillingParamString, find values; with extras, any missing key
		// comes back from Bundle.getString as null.
		if(bd == null){
			saveUserData(
					Setting.PRODUCTDEFAULT,
					Setting.USERIDDEFAULT,
					Setting.FACEXTRADEFFAULT,
					Setting.ACCTSRCDEFAULT);
		}else{
			saveUserData(
					bd.getString("product"),
					bd.getString("userid"),
					bd.getString("facextra"),
					bd.getString("acctsrc") );			
		}
		// Must be set before loadSetting, because AdvControl is built with MAIN_ACTIVITY.
		MAIN_ACTIVITY = this;
		loadSetting();
		setBtnMyCardInGame();
		setBtnMyCardBilling();
	}
	
	/**
	 * Mode 0 is the private mode; commit writes synchronously, so the values are in place before
	 * loadSetting reads "product".
	 */
	private void saveUserData(String product,String userid, String facextra, String acctsrc){
		SharedPreferences settings = getSharedPreferences(Setting.APPNAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("product", product);
		editor.putString("userid", userid);
		editor.putString("facextra", facextra);
		editor.putString("acctsrc", acctsrc);
        editor.commit();
	}
	/**
	 * Registers a NoticeLoad and an AdvControl with the shared ContentSetting, starts the ad view
	 * on the configured URL, shows the wait dialog and reloads the settings for the stored
	 * product; any exception is only printed.
	 */
	public void loadSetting() {
		try{
			SharedPreferences settings = getSharedPreferences(Setting.APPNAME, 0);
			Log.i("loadSetting", settings.getString("product", ""));
			ContentSetting.createInstance().register(new NoticeLoad());
			AdvControl advC = new AdvControl(MAIN_ACTIVITY,"advWebView");
			ContentSetting.createInstance().register(advC);
			advC.start(ContentSetting.createInstance().getAdvUrl());
			WaitDialog.createInstance().show(this, "讀取設定資訊", "請稍後");
			// Falls back to the product "piwi" when nothing was stored under "product".
			ContentSetting.createInstance().reLoadSetting(this, 
					settings.getString("product", "piwi"),
					false);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the notice URL text in the "noticeText" view and closes the shared wait dialog.
	 */
	public void setNoticeText() {
		final TextView txVw = (TextView)findViewById(ResourceUtil.getId(this,"noticeText")); 
		txVw.setText(ContentSetting.createInstance().getNoticeUrl());
		WaitDialog.createInstance().close();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Drops every listener registered with ContentSetting, so the singleton no longer holds
		// objects tied to this screen.
		ContentSetting.createInstance().unRegisterAll();		
	}
	
	public void setBtnMyCardInGame() {
		final PiwiBillingMainActivity context = this;
		final Button btnInGame = (Button)findViewById(ResourceUtil.getId(this,"btnMyCardInGame"));
		btnInGame.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					Intent intent = new Intent(context, InGameMainActivity.class);
					// CLEAR_TOP removes the activities above an existing InGameMainActivity in the
					// task; this screen then finishes itself.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					PiwiBillingMainActivity.this.finish();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});		
	}
	
	public void setBtnMyCardBilling() {
		final PiwiBillingMainActivity context = this;
		final Button btnAppBilling = (Button)findViewById(ResourceUtil.getId(this,"btnMyCardBilling"));
		
		btnAppBilling.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					// This activity is both the caller and the delegate, so the download result
					// arrives in taskCompletionResult.
					GetUrlContentTask task = new GetUrlContentTask(context, context);
					task.execute(ContentSetting.createInstance().getProductItemPriceUrl(),null,null);
					WaitDialog.createInstance().show(context, "請稍後", "讀取品項資訊...");
					
				}catch(Exception ex){
					InAppBillingException.process(MAIN_ACTIVITY, "BtnMyCardBilling", ex.getLocalizedMessage());
				}
			}
		});	
	}

	/**
	 * Keeps a single listener; each call replaces the previous one.
	 */
	public static void registerAfterPurchase(IPurchaseResultEvent register){
		_register = register;
	}
	/**
	 * 
	 * <strong>implement 的方法 </strong><br>
	 * GetUrlContentTask.java
	 * @see piwi.tw.inappbilling.util.ITaskDelegate#taskCompletionResult(java.lang.String)
	 */
	@Override
	public void taskCompletionResult(String content) {
		// Closes the dialog opened by the billing button and forwards the raw text as the "result"
		// extra; content is null when the download failed.
		WaitDialog.createInstance().close();
		Intent intent = new Intent(this, ProductItemChoiceActivity.class);
		intent.putExtra("result", content);
		startActivity(intent);
		this.finish();
	}
	/**
	 * 
	 * NoticeText.java 讀取完成後更新公告文字
	 */
	public void setNoticeText(String r) {
		// Writes into "noticeTextView", a different view from the one the no-argument overload
		// uses.
		TextView txVw = (TextView)findViewById(ResourceUtil.getId(this,"noticeTextView")); 	
		txVw.setText(r);
	}
	
}
