/*
 * Reports a registration that came from another account source: sends the trackId, the other
 * source's user id and the acctSrc value to the register URL, then parses the reply into a user
 * id, an accountId, a message and a success flag. Setup and triggering follow the register class:
 * register with ContentSetting, reload settings, then start() or the settings callback runs
 * update(). It differs by choosing the second ';'-separated segment of the register URL when there
 * is one, and by adding the two account parameters.
 */
package piwi.tw.inappbilling.factory.f1758play;

import android.app.Activity;

import java.net.URLEncoder;

import org.json.JSONObject;

import piwi.tw.inappbilling.util.GetUrlContentTask;
import piwi.tw.inappbilling.util.ITaskDelegate;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.track.GetTrackParams;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;
import piwi.tw.inappbilling.util.urlcontent.IGetSettingFinishedObserver;
import piwi.tw.inappbilling.util.urlcontent.IGetSettingFinishedSubject;

/**
 * 其他聯盟註冊
 */
public class Un1758Register implements ITaskDelegate, IGetSettingFinishedObserver, ITaskResultS {

	public Activity _caller = null;

	private ITaskResultO _registerFinishedObserver = null;
	private boolean _result = false;
	private String _product;
	private String _otherUserid;
	private String _acctsrc;
	private String _1758userId = null;
	private String _accountId = null;
	private String _msg = null;

	/**
	 * 建構子, 其他聯盟註冊通知資料
	 * 
	 * @param caller
	 *            Activity 呼叫端的Activity
	 * @param product
	 *            String 產品代碼
	 * @param otherUserId
	 *            String 其他聯盟的使用者帳號ID
	 * @param acctSrc
	 *            String 其他聯盟帳號來源
	 * @param registerFinishedObserver
	 *            ITaskResultO 註冊完成後回呼的物件
	 */
	public Un1758Register(Activity caller, String product, String otherUserId, String acctSrc, ITaskResultO registerFinishedObserver) {
		_caller = caller;
		_product = product;
		// Both values are stored only to build the query in update(); they are not part of the
		// reply.
		_otherUserid = otherUserId;
		_acctsrc = acctSrc;
		ContentSetting.createInstance().register(this);
		// The reload is asked for after registering, so the settings callback can send the request
		// even when start() returns early.
		ContentSetting.createInstance().reLoadSetting(_caller, _product, false);
		_registerFinishedObserver = registerFinishedObserver;
	}

	/**
	 * 開始註冊流程
	 */
	public void start() {
		// When settings are not loaded this returns without sending; the request then waits for
		// the update() callback.
		if (ContentSetting.createInstance().getLoad() == false) {
			return;
		}
		update(ContentSetting.createInstance());
	}

	public String get1758UserId() {
		return _1758userId;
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
			_1758userId = jsonObject.getString("userId");
			_accountId = jsonObject.getString("accountId");
			if (jsonObject.getInt("ReturnMsgNo") == Setting.SUCCESS) {
				_result = true;
			} else {
				_result = false;
			}
		} catch (Exception e1) {
			_msg = e1.getLocalizedMessage();
			_result = false;
			// Failure leaves both ids as empty strings, so null from the getters means no reply
			// has arrived yet.
			_1758userId = "";
			_accountId = "";
		}
		notifyFinished();
		ContentSetting.createInstance().unRegister(this);
	}

	@Override
	public void update(IGetSettingFinishedSubject subject) {
		GetUrlContentTask task = new GetUrlContentTask(_caller, this);
		// String.split drops trailing empty strings, so "a;b" gives two entries and uses "b",
		// while "a" or "a;" gives one entry and uses "a".
		String[] urls = ContentSetting.createInstance().getRegisterUrl().split(";");

		// 有第二段網址時使用第二段，否則退回第一段
		StringBuffer sb = new StringBuffer((urls.length >= 2)?urls[1]:urls[0]);

		sb.append("?trackId=");
		try {
			// If getTrackId throws, "?trackId=" stays with an empty value and the userId and
			// acctSrc parameters are still appended.
			sb.append(GetTrackParams.getTrackId(_caller));
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.append("&userId=");
		// String.valueOf turns a null id or source into the text "null" before encoding, so
		// URLEncoder never gets null.
		sb.append(URLEncoder.encode(String.valueOf(_otherUserid)));
		sb.append("&acctSrc=");
		sb.append(URLEncoder.encode(String.valueOf(_acctsrc)));
		task.execute(new String[] { sb.toString(), null, null });
	}

	@Override
	public void notifyFinished() {
		// Like the register class, this has no null check on the observer.
		_registerFinishedObserver.update(this);
	}
}
