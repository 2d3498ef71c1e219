/*
 * Reports an error to the user in a single call. process wraps the message in this exception,
 * closes the shared wait dialog, logs the message, and then shows it both as a toast and as an
 * alert. A null message is replaced with a fixed text first.
 */
package piwi.tw.inappbilling.util.exception;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import piwi.tw.inappbilling.util.UIHandler;
import piwi.tw.inappbilling.util.WaitDialog;

/**
 * 覆寫Exception並提供統一玩家訊息及Alert
 *
 */
public class InAppBillingException extends Exception {
	
	private InAppBillingException() {}
	
	/**
	 * 執行統一的Exception Handler
	 * @param context Activity Context
	 * @param tag Log Tag
	 * @param msg 發生Exception的原因
	 */
	public static void process(Context context, String tag, String msg) {
		
		if (msg == null) msg = "RunTime Exception";
		
		InAppBillingException exception = new InAppBillingException(msg);
		WaitDialog.createInstance().close();
		Log.e(tag, exception.getLocalizedMessage());
		UIHandler.startToast(context, exception.getLocalizedMessage());
		// The context is cast to Activity here, so passing any other Context type throws
		// ClassCastException after the toast.
		UIHandler.startAlert((Activity)context, "Error", msg, true);
		
	}
	
	/**
	 * Constructor
	 * @param detailMessage 發生Exception的原因
	 */
	protected InAppBillingException(String detailMessage) {
		super(detailMessage);
	}


}
