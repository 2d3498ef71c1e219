package piwi.tw.inappbilling.util.event;

import android.app.Activity;

/**
 * 購買完畢後的回綁事件
 *
 */
public interface IPurchaseResultEvent {
	/**
	 * 完成事件
	 * @param activity Activity物件
	 */
	public void afterPurchase(Activity activity, String billingId, int type);
}
