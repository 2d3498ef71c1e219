/*
 * Shared constants and mutable defaults for the billing code: the settings URL, the user data
 * stored when PiwiBillingMainActivity starts without extras, the URL markers checked by
 * PWebViewClient, the page-load timeout and the UIHandler message codes.
 */
package piwi.tw.inappbilling.util;

/*
 *  Setting.java
 */
public final class Setting {
	public final static int SUCCESS = 1;
	public static String GET_SETTING_URL = "http://www.billing.example/appbilling/GetSettingsSv?product=";
	public static String PRODUCTDEFAULT = "17app8";
	public static String USERIDDEFAULT = "demo_user";
	public static String FACEXTRADEFFAULT = "temp";
	public static String ACCTSRCDEFAULT = "piwi";
	public static String BILLINGCP_ENDTEMP = "AppBillingResult";
	public static String INGAME_ENDTEMP = "AppInGameResult";
	public static final String APPNAME = "PiwiInAppBilling";
	/**
	 * In whole seconds; PWebViewClient compares it with elapsed time truncated to seconds.
	 */
	public static int LOAD_PAGE_TIMEOUT_SEC = 20;
	public static int MYCARD_INGAME_SERVERSIDE = 1;
	public static int MYCARD_INGAME_WEBSIDE = 2;
	
	public static boolean IS_DEBUG_MODE = false;
	
	
	public final static class UIHandlerMessage{
		/**
		 * Dispatch codes for UIHandler.handleMessage, so each must stay distinct.
		 */
		public final static int SHOW_ALERT = 257;
		public final static int SHOW_TOAST = 258;
		public final static int ACTIVITY_BACK = 259;
	}

	public static boolean getIS_DEBUG_MODE() {
		return IS_DEBUG_MODE;
	}

	public static void setIS_DEBUG_MODE(boolean is_debug_mode) {
		IS_DEBUG_MODE = is_debug_mode;
	}
}
