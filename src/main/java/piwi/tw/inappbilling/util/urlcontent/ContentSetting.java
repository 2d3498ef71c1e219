package piwi.tw.inappbilling.util.urlcontent;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import piwi.tw.inappbilling.util.GetUrlContentTask;
import piwi.tw.inappbilling.util.ITaskDelegate;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.WaitDialog;
import piwi.tw.inappbilling.util.exception.InAppBillingException;

/**
 * 封裝執行GetSetting.ashx後的Response資料
 *
 */
public class ContentSetting implements ITaskDelegate, IGetSettingFinishedSubject {
	/**
	 * This single shared instance is created when the class loads, so observers and loaded values
	 * are kept across reloads.
	 */
	private static ContentSetting CONTENT_SETTING = new ContentSetting();
	
	/**
	 * 取得實體物件
	 * @return ContentSetting
	 */
	public static ContentSetting createInstance() {
		return CONTENT_SETTING;
	}
	
	/**
	 * Save GetSetting Result Json
	 */
	private String _advUrl;
	private String _noticeUrl; 
	private String _toMycardBillingUrl;
	private String _toMycardIngameUrl; 
	private String _productItemPriceUrl;
	private String _mycardBillingServiceList;
	private String _mycardInGame3_1;
	private String _toRegisterUrl;
	private String _toLoginUrl;
	private String _phoneStatusUrl;
	
	/**
	 * 要求讀取設定的Activity，讀取失敗時在其上顯示錯誤
	 */
	private Activity _caller;
	
	/**
	 * 是否讀取成功
	 */
	private boolean _load = false;
	
	/**
	 * 所有訂閱事件物件
	 */
	private List<IGetSettingFinishedObserver> _observerList = new ArrayList<IGetSettingFinishedObserver>();
	
	/**
	 * 重新讀取GetSetting.ashx
	 * @param activity Activity物件
	 */
	public void reLoadSetting(Activity activity, String product, boolean isNew) {
		
		// The flag is cleared before the request starts, so getLoad stays false until a response
		// is parsed.
		_load = false;
		_caller = activity;
		
		GetUrlContentTask task = new GetUrlContentTask(activity, this);

		if (!isNew)
			task.execute(Setting.GET_SETTING_URL + product, null, null);
		else
			task.execute(Setting.GET_SETTING_URL + product + "&newparam=true", null, null);
	}
	
	/**
	 * 適配舊有的json param (全小寫)
	 * @param json 回傳的JSON物件
	 * @return 是否讀取成功
	 */
	public boolean useNewParam(JSONObject json) {
		try {
			// Throwing here sends a null json to the catch block below, which returns false.
			if (json == null) throw new Exception("json is null");
			
			// The lowercase key form handles responses that spell every key in lower case.
			_advUrl 					= json.getString("advUrl".toLowerCase());
			_noticeUrl					= json.getString("noticeUrl".toLowerCase());
			_toMycardBillingUrl			= json.getString("toMycardBillingUrl".toLowerCase());
			_toMycardIngameUrl			= json.getString("toMycardIngameUrl".toLowerCase());
			_productItemPriceUrl		= json.getString("productItemPriceUrl".toLowerCase());
			_mycardBillingServiceList	= json.getString("mycardBillingServiceList".toLowerCase());
			_mycardInGame3_1			= json.getString("mycardInGame3_1".toLowerCase());
			_toRegisterUrl				= json.getString("toRegisterUrl".toLowerCase());
			_toLoginUrl					= json.getString("toLoginUrl".toLowerCase());
			// Only this lowercase path fills the phone status URL; the camel-case path in
			// taskCompletionResult leaves it as it was.
			_phoneStatusUrl             = json.getString("phonestatusreporturl".toLowerCase());
			
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * JsonP執行完畢後的事件
	 */
	public void taskCompletionResult(String result) {
		
		JSONObject json = null;
		
		try {
			// If result is not valid JSON, json stays null here, so the fallback below returns
			// false, no observer is notified and the error is reported.
			json = new JSONObject(result);
			_advUrl 					= json.getString("advUrl");
			_noticeUrl					= json.getString("noticeUrl");
			_toMycardBillingUrl			= json.getString("toMycardBillingUrl");
			_toMycardIngameUrl			= json.getString("toMycardIngameUrl");
			_productItemPriceUrl		= json.getString("productItemPriceUrl");
			_mycardBillingServiceList	= json.getString("mycardBillingServiceList");
			_mycardInGame3_1			= json.getString("mycardInGame3_1");
			_toRegisterUrl				= json.getString("toRegisterUrl");
			_toLoginUrl					= json.getString("toLoginUrl");
			// The flag is set only after all nine keys are read, because a missing key throws
			// before this line.
			_load = true;
			WaitDialog.createInstance().close();
			
			notifyFinished();
		}
		catch (JSONException je) {
			// A JSONException from a missing camel-case key retries with lowercase keys. If that
			// also fails, the error is reported on the activity that asked for the settings.
			if (useNewParam(json)) {
				_load = true;
				notifyFinished();
			} else {
				InAppBillingException.process(_caller, "taskCompletionResult", je.getLocalizedMessage());
			}
		}
		catch (Exception e) {
			// Any non-JSON failure, a missing answer included, reaches the shared handler on the
			// activity that asked for the settings.
			InAppBillingException.process(_caller, "taskCompletionResult", e.getLocalizedMessage());
		}
		finally {
			//callback完成強制關閉WaitDialog
			WaitDialog.createInstance().close();
		}
	}
	
	/**
	 * 取得GetSetting.ashx的Response的AdvUrl屬性值
	 * @return AdvUrl屬性值
	 */
	public String getAdvUrl() {
		return _advUrl;
	}	

	/**
	 * 取得GetSetting.ashx的Response的NoticeUrl屬性值
	 * @return NoticeUrl屬性值
	 */
	public String getNoticeUrl() {
		return _noticeUrl;
	}
	
	/**
	 * 取得GetSetting.ashx的Response的ToMycardBillingUrl屬性值
	 * @return ToMycardBillingUrl屬性值
	 */
	public String getToMycardBillingUrl() {
		return _toMycardBillingUrl;
	}
	
	/**
	 * 取得GetSetting.ashx的Response的ToMycardIngame屬性值
	 * @return ToMycardIngame屬性值
	 */
	public String getToMycardIngameUrl() {
		return _toMycardIngameUrl;
	}

	/**
	 * 取得GetSetting.ashx的Response的_productItemPriceUrl屬性值
	 * @return _productItemPriceUrl屬性值
	 */
	public String getProductItemPriceUrl() {
		return _productItemPriceUrl;
	}
	
	/**
	 * 取得GetSetting.ashx的Response的_mycardBillingServiceList屬性值
	 * @return _mycardBillingServiceList屬性值
	 */
	public String getMycardBillingServiceList() {
		return _mycardBillingServiceList;
	}
	
	/**
	 * 取得GetSetting.ashx的Response的_mycardInGame3_1屬性值
	 * @return _mycardInGame3_1屬性值
	 */
	public String getMycardInGame3_1() {
		return _mycardInGame3_1;
	}

	/**
	 * 取得GetSetting.ashx是否讀取成功
	 * @return 讀取結果
	 */
	public boolean getLoad() {
		return _load;
	}
	
	/**
	 * 取得註冊會員的網址
	 * @return Register Url
	 */
	public String getRegisterUrl() {
		return _toRegisterUrl;
	}
	
	/**
	 * 取得登入會員的網址
	 * @return Login Url
	 */
	public String getLoginUrl() {
		return _toLoginUrl;
	}

	/**
	 * 訂閱GetSetting.ashx執行完的事件
	 * PLS invoke this method before ContentSetting start loading.
	 */
	@Override
	public void register(IGetSettingFinishedObserver observer) {
		// The list is locked on every access, so registering, removing and notifying never run
		// over it at the same time.
		synchronized (_observerList) {
			_observerList.add(observer);
		}
	}

	/**
	 * 取消訂閱GetSetting.ashx執行完的事件
	 */
	@Override
	public void unRegister(IGetSettingFinishedObserver observer) {
		synchronized (_observerList) {
			_observerList.remove(observer);
		}
	}

	/**
	 * 通知所有訂閱GetSetting.ashx執行完的事件
	 */
	@Override
	public void notifyFinished() {
		synchronized (_observerList) {
			for (IGetSettingFinishedObserver item : _observerList) {
				// Observers run while the lock is held, so an observer that calls register or
				// unRegister from update changes the list in mid-loop and the loop throws.
				item.update(this);
			}
		}
	}
	
	/**
	 * 取消訂閱
	 */
	public void unRegisterAll() {
		synchronized (_observerList) {
			_observerList.clear();
		}
	}

	/**
	 * GetPhoneSatus Report url
	 * @return PhoneStatus Report url
	 */
	public String getPhoneStatusUrl() {
		return _phoneStatusUrl;
	}

	/**
	 * set PhoneSatus Report url
	 * @param phoneStatusUrl PhoneStatus Report url
	 */
	public void setPhoneStatusUrl(String phoneStatusUrl) {
		_phoneStatusUrl = phoneStatusUrl;
	}
}
