/*
 * Loads notice text from a URL and shows it on the main billing screen. startLoad runs a
 * GetUrlContentTask with this object as the delegate and shows the shared wait dialog.
 * taskCompletionResult closes that dialog and passes the text to
 * PiwiBillingMainActivity.setNoticeText(String) through the static MAIN_ACTIVITY, so that field
 * must hold a PiwiBillingMainActivity when the download ends.
 */
package piwi.tw.inappbilling.util;

import android.app.Activity;

import piwi.tw.inappbilling.ingame.PiwiBillingMainActivity;
import piwi.tw.inappbilling.util.exception.InAppBillingException;

/*
 * 取得公告資料
 */
public class NoticeText implements ITaskDelegate {
	/**
	 * 
	 * <strong>相依的類別</strong><br>
	 * GetUrlContentTask,WaitDialog, InAppBillingException<br>
	 */
	public void startLoad(Activity activity, String url){
		try{
			GetUrlContentTask task = new GetUrlContentTask(activity, this);
			task.execute(url,null,null);
			WaitDialog.createInstance().show(activity, "請稍後", "讀取公告資訊...");
		}catch(Exception ex){
			InAppBillingException.process(activity, "startLoad", ex.getLocalizedMessage());
		}
	}
	/**
	 * 
	 * <strong>implement 的方法 </strong><br>
	 * NoticeText.java
	 * @see piwi.tw.inappbilling.util.ITaskDelegate#taskCompletionResult(java.lang.String)
	 */
	@Override
	public void taskCompletionResult(String content) {
		WaitDialog.createInstance().close();
		((PiwiBillingMainActivity) PiwiBillingMainActivity.MAIN_ACTIVITY).setNoticeText(content);
	}
}
