/*
 * Shows an ad page in a WebView that it finds by resource name. When the observed ContentSetting
 * finishes loading, update passes the ad URL to start. start looks up the view, hides it for a
 * null or empty URL, turns on zoom and JavaScript, and then loads the URL.
 */
package piwi.tw.inappbilling.util.urlcontent;

import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import piwi.tw.inappbilling.util.ResourceUtil;

/**
 * 廣告控制，並允許getSetting.ashx回來時進行廣告連結
 *
 */
public class AdvControl implements IGetSettingFinishedObserver {
	private Activity _activity;
	private String _advViewName;

	@SuppressWarnings("unused")
	private AdvControl() {}
	
	/**
	 * Constructor
	 * @param activity 要使用WebView的物件
	 * @param advViewName 廣告WebView的id名稱
	 */
	public AdvControl(Activity activity, String advViewName) {
		_activity = activity;
		_advViewName = advViewName;
	}
	
	/**
	 * 如果執行GetSetting.ashx回來的AdvUrl為null或為空字串，即不顯示View
	 * @param advView View
	 * @param url Url
	 */
	private void checkAdvVisible(WebView advView, String url) {
		if (url == null || url.length() == 0) {
			advView.setVisibility(View.GONE);
		}
		else {
			advView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 開啟廣告
	 * @param url 廣告網址
	 */
	public void start(String url) {
		
		int advViewId = ResourceUtil.getId(_activity, _advViewName);
		
		WebView advView = (WebView)_activity.findViewById(advViewId);
		// If the name matches no view in the activity's current layout, nothing is shown or
		// loaded.
		if (advView == null) return;
		checkAdvVisible(advView, url);
		
		WebSettings settings = advView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		advView.loadUrl(url);
	}
	
	/**
	 * GetSetting.ashx回應時事件
	 */
	@Override
	public void update(IGetSettingFinishedSubject notify) {
		// Notifications from any other subject type are ignored.
		if (!(notify instanceof ContentSetting)) return;
		start(((ContentSetting)notify).getAdvUrl());
	}
}
