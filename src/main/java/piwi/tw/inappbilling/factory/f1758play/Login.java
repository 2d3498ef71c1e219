/*
 * Logs a player in by sending the account id, password and login source as query parameters to the
 * login URL held by the shared ContentSetting, then hands the parsed reply to an ITaskResultO
 * observer. The constructor registers this object with ContentSetting and asks it to reload
 * settings; once they are loaded, start() or the settings-finished callback calls update(), which
 * builds the URL and runs a GetUrlContentTask with this object as its delegate.
 * taskCompletionResult fills in userId, message and result, notifies the observer and only then
 * unregisters from ContentSetting.
 */
package piwi.tw.inappbilling.factory.f1758play;

import android.app.Activity;

import java.net.URLEncoder;

import org.json.JSONObject;

import piwi.tw.inappbilling.util.GetUrlContentTask;
import piwi.tw.inappbilling.util.ITaskDelegate;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;
import piwi.tw.inappbilling.util.urlcontent.IGetSettingFinishedObserver;
import piwi.tw.inappbilling.util.urlcontent.IGetSettingFinishedSubject;

/**
 * 此LoginTask主要的功能為取得userId
 */

public class Login implements ITaskDelegate, ITaskResultS, IGetSettingFinishedObserver {

	public Activity _caller = null;
	private ITaskResultO _loginFinishedObserver = null;
	private boolean _result = false;
	private String _product;
	/**
	 * 玩家帳號Id，例如：AABB1234
	 */
	private String _accId = null;
	/**
	 * 玩家帳號密碼，例如：CC123456
	 */
	private String _pwd = null;
	/**
	 * 帳號登入來源
	 */
	private String _src = null;
	private String _msg = null;
	private String _userId = null;

	/**
	 * LoginTask 物件建構子
	 * 
	 * @param caller
	 *            caller Activity 呼叫端的Activity物件
	 * @param product
	 *            product 產品代碼
	 * @param loginFinishedObserver
	 *            loginFinishedObserver 實作ITaskResultO的物件，登入程序完成後會回呼其update
	 * @param accId
	 *            accId 玩家帳號Id , 例如: AABB1234
	 * @param pwd
	 *            pwd 玩家帳號密碼 , 例如: CC123456
	 * @param src
	 *            帳號登入來源
	 */
	public Login(Activity caller, String product, ITaskResultO loginFinishedObserver, String accId, String pwd, String src) {
		_caller = caller;
		_product = product;
		// Registering as an IGetSettingFinishedObserver comes before the reload request, so this
		// object is already listening when ContentSetting reports that loading has finished.
		ContentSetting.createInstance().register(this);
		ContentSetting.createInstance().reLoadSetting(_caller, _product, false);
		_loginFinishedObserver = loginFinishedObserver;
		_accId = accId;
		_pwd = pwd;
		_src = src;
	}

	/**
	 * 開始進行登入
	 */
	public void start() {
		// When settings are not loaded yet, start() sends nothing; the request then relies on
		// ContentSetting calling update() after the reload started in the constructor.
		if (ContentSetting.createInstance().getLoad() == false) {
			return;
		}
		update(ContentSetting.createInstance());
	}

	@Override
	public void update(IGetSettingFinishedSubject subject) {
		GetUrlContentTask task = new GetUrlContentTask(_caller, this);
		String url = ContentSetting.createInstance().getLoginUrl();
		// String.valueOf turns a null field into the text "null", so URLEncoder never receives
		// null; for example, accId AABB1234 adds "?acctId=AABB1234" to the login URL.
		url = new StringBuffer(url).append("?acctId=").append(URLEncoder.encode(String.valueOf(_accId))).toString();
		url = new StringBuffer(url).append("&acctPwd=").append(URLEncoder.encode(String.valueOf(_pwd))).toString();
		url = new StringBuffer(url).append("&acctSrc=").append(URLEncoder.encode(String.valueOf(_src))).toString();
		// The reply comes back through taskCompletionResult, because this object was passed to the
		// task as its delegate.
		task.execute(new String[] { url, null, null });
	}

	@Override
	public void notifyFinished() {
		// No null check is made, so the observer given to the constructor must not be null.
		_loginFinishedObserver.update(this);
	}

	@Override
	public void taskCompletionResult(String json) {
		JSONObject jsonObject;
		try {
			// A reply that is not valid JSON, or that lacks ReturnMsg, userId or ReturnMsgNo, goes
			// to the catch, which overwrites any fields already set.
			jsonObject = new JSONObject(json);
			_msg = jsonObject.getString("ReturnMsg");
			_userId = jsonObject.getString("userId");
			// The result is true only when ReturnMsgNo equals Setting.SUCCESS; any other number
			// still keeps the message and userId from the reply.
			if (jsonObject.getInt("ReturnMsgNo") == Setting.SUCCESS) {
				_result = true;
			} else {
				_result = false;
			}
		} catch (Exception e1) {
			_msg = e1.getLocalizedMessage();
			_result = false;
			// On failure userId becomes an empty string, so getUserId returns null only before any
			// reply has arrived.
			_userId = "";
		}
		notifyFinished();
		// The observer runs before unregistering, so during its update this object is still
		// registered with ContentSetting.
		ContentSetting.createInstance().unRegister(this);
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return _userId;
	}

	/**
	 * @return the msg 系統回應的訊息
	 */
	public String getMsg() {
		return _msg;
	}

	/**
	 * @return the result 登入是否成功
	 */
	public boolean getResult() {
		return _result;
	}
}
