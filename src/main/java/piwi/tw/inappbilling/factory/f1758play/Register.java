/*
 * Requests a new account: sends the device's trackId to the first segment of ContentSetting's
 * register URL and parses ReturnMsg, userId, accountId and ReturnMsgNo from the JSON reply. Setup
 * and triggering match the login class: the constructor registers and reloads settings, and
 * start() or the settings callback runs update(). After parsing, the observer is notified and this
 * object unregisters from ContentSetting.
 */
package piwi.tw.inappbilling.factory.f1758play;

import android.app.Activity;

import org.json.JSONObject;

import piwi.tw.inappbilling.util.GetUrlContentTask;
import piwi.tw.inappbilling.util.ITaskDelegate;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.track.GetTrackParams;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;
import piwi.tw.inappbilling.util.urlcontent.IGetSettingFinishedObserver;
import piwi.tw.inappbilling.util.urlcontent.IGetSettingFinishedSubject;

public class Register implements ITaskDelegate, IGetSettingFinishedObserver, ITaskResultS {

	private static Register REGISTER = null;

	public Activity _caller = null;

	private ITaskResultO _registerFinishedObserver = null;
	private boolean _result = false;
	private String _product;
	private String _userId = null;
	private String _accountId = null;
	private String _msg = null;

	public Register(Activity caller, String product, ITaskResultO registerFinishedObserver) {
		_caller = caller;
		_product = product;
		ContentSetting.createInstance().register(this);
		// The reload is asked for right after registering, so update() can be called when settings
		// finish loading, even if start() found them not loaded.
		ContentSetting.createInstance().reLoadSetting(_caller, _product, false);
		_registerFinishedObserver = registerFinishedObserver;
	}

	/**
	 * 開始註冊流程
	 */
	public void start() {
		// Returns without sending when settings are not loaded; update() is then left to the
		// ContentSetting callback.
		if (ContentSetting.createInstance().getLoad() == false) {
			return;
		}
		update(ContentSetting.createInstance());
	}

	public String getUserId() {
		return _userId;
	}

	public String getAccountId() {
		return _accountId;
	}

	/**
	 * @return the msg 系統回應的訊息
	 */
	public String getMsg() {
		return _msg;
	}

	/**
	 * @return the result 註冊是否成功
	 */
	public boolean getResult() {
		return _result;
	}

	@Override
	public void taskCompletionResult(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			_msg = jsonObject.getString("ReturnMsg");
			_userId = jsonObject.getString("userId");
			// accountId is required along with userId; if either key is missing, the catch sets
			// both to empty strings and the result to false.
			_accountId = jsonObject.getString("accountId");
			if (jsonObject.getInt("ReturnMsgNo") == Setting.SUCCESS) {
				_result = true;
			} else {
				_result = false;
			}
		} catch (Exception e1) {
			_msg = e1.getLocalizedMessage();
			_result = false;
			// Empty strings instead of null show that a reply was handled and failed.
			_userId = "";
			_accountId = "";
		}
		notifyFinished();
		ContentSetting.createInstance().unRegister(this);
	}

	@Override
	public void update(IGetSettingFinishedSubject subject) {
		GetUrlContentTask task = new GetUrlContentTask(_caller, this);
		// 註冊網址設定以";"分隔，第一段為本站註冊
		String url = ContentSetting.createInstance().getRegisterUrl().split(";")[0];
		try {
			// If getTrackId throws, the URL is sent with no query at all, because the append is
			// discarded along with the exception.
			url = new StringBuffer(url).append("?trackId=").append(GetTrackParams.getTrackId(_caller)).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		task.execute(new String[] { url, null, null });
	}

	@Override
	public void notifyFinished() {
		// Has no null check, so a null observer given to the constructor throws here when the
		// reply arrives.
		_registerFinishedObserver.update(this);
	}
}
