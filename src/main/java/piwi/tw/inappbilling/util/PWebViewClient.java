/*
 * WebViewClient that adds a page-load timeout, redirect tracking and end-of-flow detection.
 * onPageStarted starts a TimeoutDetected thread that polls every 50 ms until endProcess clears
 * _isContinue; once the limit in Setting.LOAD_PAGE_TIMEOUT_SEC is passed it calls onReceivedError,
 * which shows an alert through UIHandler that finishes the activity. When a page whose URL
 * contains Setting.BILLINGCP_ENDTEMP finishes loading, the close button of a WebViewActivity
 * becomes visible.
 */
package piwi.tw.inappbilling.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
 * PWebViewClient
 */
public class PWebViewClient extends WebViewClient {
	private PWebViewClient(){}
	public PWebViewClient(Activity activity){
		_activity = activity;
	}
	
	private  Thread _timeoutThread = null;
	/**
	 * Volatile because the UI thread writes it and the timeout thread reads it.
	 */
	private volatile boolean _isContinue = true;
	private boolean _loadingFinished = true;
	private boolean _redirect = false;
	private Activity _activity=null;
	
	public class TimeoutDetected implements Runnable{
		private WebView _view=null;
		private String _url=null;
		
		public TimeoutDetected(WebView view, String url){
			_view = view;
			_url = url;
		}

		@Override
		public void run() {
			long beginTime = System.currentTimeMillis();
			
			while(_isContinue){
				try{
					Thread.sleep(50);
				}catch(InterruptedException ie){
					ie.printStackTrace();
				}
				long spendSec = (System.currentTimeMillis() - beginTime) / 1000;
				// Elapsed time is in whole seconds, so with the limit at 20 this fires once 21
				// seconds have passed; onReceivedError calls endProcess, which clears _isContinue
				// and ends the loop.
				if(spendSec > Setting.LOAD_PAGE_TIMEOUT_SEC){
					onReceivedError(this._view, -1, "timeout:" + this._url,this. _url);
				}
			}
		}
		
	}
	/**
	 * 
	 * <strong>override 的方法 </strong><br>
	 * PWebViewClient.java
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
	 */ 
	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		_loadingFinished = false;
		_isContinue = true;
		
		_timeoutThread = new Thread(new TimeoutDetected(view, url));
		_timeoutThread.start();
	}
	
	private void doLoadFinishedProcess(WebView view, String url){
		Log.i("onPageFinished", url);
		endProcess();
		if(url.indexOf(Setting.BILLINGCP_ENDTEMP) == -1){
			return;
		}
		if(_activity instanceof WebViewActivity){
			((WebViewActivity)_activity).setBtnCloseWebViewVisible(true);
		}
		
	}

    @Override
	public void onPageFinished (WebView view, String url){
		// A finish that follows a navigation started mid-load belongs to the superseded page, so
		// it is skipped once and the redirect flag is reset.
		if(!_redirect){
			_loadingFinished = true;
		}
		if(_loadingFinished && !_redirect){
			//HIDE LOADING IT HAS FINISHED
			doLoadFinishedProcess(view, url);
		} else{
			_redirect = false;
		}

	}

	@Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		endProcess();
		// The title is "Timeout" for real WebView errors as well, and passing true finishes the
		// activity when OK is pressed.
		UIHandler.startAlert(_activity, "Timeout", errorCode + ":" + description, true);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url){

		// A navigation that starts before the current page has finished is marked as a redirect;
		// every URL is loaded in this WebView, and returning true stops the default handling.
		if(!_loadingFinished){
			_redirect = true;
		}

		_loadingFinished = false;
		view.loadUrl(url);
		return true;
	}
	
	private void endProcess(){
		_isContinue = false;
		WaitDialog.createInstance().close();
	}
}
