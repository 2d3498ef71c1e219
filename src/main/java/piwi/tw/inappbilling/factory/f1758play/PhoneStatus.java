/*
 * Reports the device's status by sending the product code as gameId, plus the MAC address, IP
 * address and IMEI from TelephoneManagerUtil, to the phone status URL held by ContentSetting. It
 * follows the same order as the login and register classes: register with ContentSetting, reload
 * settings, then start() or the settings callback runs update() to send the request. The reply
 * body is never read: taskCompletionResult only notifies the optional observer, unregisters, and
 * shows an alert in debug mode.
 */
package piwi.tw.inappbilling.factory.f1758play;

import android.app.Activity;
import android.util.Log;

import java.net.URLEncoder;

import piwi.tw.inappbilling.util.GetUrlContentTask;
import piwi.tw.inappbilling.util.ITaskDelegate;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.TelephoneManagerUtil;
import piwi.tw.inappbilling.util.UIHandler;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;
import piwi.tw.inappbilling.util.urlcontent.IGetSettingFinishedObserver;
import piwi.tw.inappbilling.util.urlcontent.IGetSettingFinishedSubject;

public class PhoneStatus implements ITaskDelegate, ITaskResultS, IGetSettingFinishedObserver {

	public Activity _caller = null;
	private ITaskResultO _finishedObserver = null;
	private boolean _result = false;
	private String _product;
	private String _msg = null;

	/**
	 * PhoneStatus 物件建構子
	 * 
	 * @param caller
	 *            caller Activity 呼叫端的Activity物件
	 * @param product
	 *            product 產品代碼
	 * @param finishedObserver
	 *            finishedObserver 實作ITaskResultO的物件，程序完成後會回呼其update
	 */
	public PhoneStatus(Activity caller, String product, ITaskResultO finishedObserver) {
		Log.e("PhoneStatus", "PhoneStatus()");
		_caller = caller;
		_product = product;
		ContentSetting.createInstance().register(this);
		// The third argument is true here, while the login and register classes pass false; what
		// it changes is decided inside ContentSetting.
		ContentSetting.createInstance().reLoadSetting(_caller, _product, true);
		_finishedObserver = finishedObserver;
		Log.e("PhoneStatus", "PhoneStatus() end");
	}

	/**
	 * 開始回報手機狀態
	 */
	public void start() {
		Log.e("PhoneStatus", "start()");
		// With settings not loaded, nothing is sent now; the request waits for ContentSetting's
		// update() callback.
		if (ContentSetting.createInstance().getLoad() == false) {
			return;
		}
		update(ContentSetting.createInstance());
		Log.e("PhoneStatus", "start() end");
	}

	@Override
	public void update(IGetSettingFinishedSubject subject) {
		Log.e("PhoneStatus", "update() start");
		// In debug mode an alert marks the start of the report, and a matching alert in
		// taskCompletionResult marks the end.
		if(Setting.getIS_DEBUG_MODE()){
			UIHandler.createInstance();
			UIHandler.startAlert(_caller, "DEBUG", "PhoneStatus start", false);
		}
		GetUrlContentTask task = new GetUrlContentTask(_caller, this);
		String url = ContentSetting.createInstance().getPhoneStatusUrl();
		// _product is passed to URLEncoder without String.valueOf, so the product code must not be
		// null here.
		url = new StringBuffer(url).append("?gameId=").append(URLEncoder.encode(_product)).toString();
		// Each device value is read at request time and URL-encoded before it is appended, so the
		// identifiers are not cached in this object.
		url = new StringBuffer(url).append("&MacAddress=").append(URLEncoder.encode(TelephoneManagerUtil.getMacAddr(_caller))).toString();
		url = new StringBuffer(url).append("&IP=").append(URLEncoder.encode(TelephoneManagerUtil.getIPAddr(_caller))).toString();
		url = new StringBuffer(url).append("&udid=").append(URLEncoder.encode(TelephoneManagerUtil.getIMEI(_caller))).toString();
		task.execute(new String[] { url, null, null });
		Log.e("PhoneStatus", "update() end");
	}

	@Override
	public void notifyFinished() {
		// Unlike the login and register classes, a null observer is allowed and simply skipped.
		if (_finishedObserver != null)
			_finishedObserver.update(this);
	}

	@Override
	public void taskCompletionResult(String json) {
		Log.e("PhoneStatus", "taskCompletionResult() start");
		// The observer is notified as soon as any reply arrives, whatever its content, so it
		// cannot tell success from failure.
		notifyFinished();
		ContentSetting.createInstance().unRegister(this);
		if(Setting.getIS_DEBUG_MODE()){
			UIHandler.createInstance();
			UIHandler.startAlert(_caller, "DEBUG", "PhoneStatus end", false);
		}
		Log.e("PhoneStatus", "taskCompletionResult() end");
	}
}
