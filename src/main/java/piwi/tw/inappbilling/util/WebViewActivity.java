/*
 * Page viewer for the billing flow that loads the "url" extra into a WebView driven by
 * PWebViewClient, with zoom and JavaScript enabled. The close button starts hidden and finishes
 * the activity when pressed; PWebViewClient makes it visible once a page whose URL contains
 * Setting.BILLINGCP_ENDTEMP has finished loading.
 */
package piwi.tw.inappbilling.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import piwi.tw.inappbilling.util.exception.InAppBillingException;

public class WebViewActivity extends Activity {
	private WebView _webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this,"activity_web_view"));
		this.setBtnCloseWebView();
		this.setBtnCloseWebViewVisible(false);
		
		_webView = (WebView) findViewById(ResourceUtil.getId(this,"webvInGame"));

		//WebSettings 
		WebSettings webSettings = _webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);     
		webSettings.setJavaScriptEnabled(true);
		// The client gets this activity so it can show the close button and attach its alerts
		// here.
		_webView.setWebViewClient(new PWebViewClient(WebViewActivity.this));

		Bundle bd = this.getIntent().getExtras();
		// PWebViewClient's endProcess closes this dialog when a page finishes or fails.
		WaitDialog.createInstance().show(this, "讀取", "請稍後");
		// Without a "url" string extra the error goes to InAppBillingException.process and no page
		// is loaded.
		if(bd.getString("url") == null){
			InAppBillingException.process(WebViewActivity.this, 
					"WebViewActivity", 
					"url == null");
			return;
		}
		_webView.loadUrl(bd.getString("url"));
		
		

	}

	public void setBtnCloseWebViewVisible(boolean visible) {
		int visibleInt = 0;
		if(visible){
			visibleInt = View.VISIBLE;
		}else{
			// INVISIBLE hides the button but keeps its space in the layout.
			visibleInt = View.INVISIBLE;
		}
		final Button btnCloseWebView = (Button)findViewById(ResourceUtil.getId(this,"btnCloseWebView"));
		btnCloseWebView.setVisibility(visibleInt);	
		
	}
	public void setBtnCloseWebView() {
		final Button btnCloseWebView = (Button)findViewById(ResourceUtil.getId(this,"btnCloseWebView"));
		btnCloseWebView.setOnClickListener(new View.OnClickListener(){		    	

	        @Override
	        public void onClick(View v) {
	        	WebViewActivity.this.finish();
	        }
		});		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
