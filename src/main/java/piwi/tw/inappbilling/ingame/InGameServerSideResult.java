/*
 * Sends the card top-up request URL built by InGameMainActivity, shows a wait dialog while it
 * runs, then shows the reply's msg in an alert titled for card top-up. The reply must hold an
 * integer result and a string msg; parse errors go to InAppBillingException.process.
 */
package piwi.tw.inappbilling.ingame;

import android.app.Activity;

import org.json.JSONObject;

import piwi.tw.inappbilling.util.GetUrlContentTask;
import piwi.tw.inappbilling.util.ITaskDelegate;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.UIHandler;
import piwi.tw.inappbilling.util.WaitDialog;
import piwi.tw.inappbilling.util.exception.InAppBillingException;

public class InGameServerSideResult implements ITaskDelegate {

	private String _url;
	private Activity _caller;

	public InGameServerSideResult(Activity caller, String url) {
		_url = url;
		_caller = caller;
	}

	public void start() {
		// The dialog stays open until taskCompletionResult closes it, after the result alert has
		// been started.
		WaitDialog.createInstance().show(_caller, "儲值中", "請稍後");
		GetUrlContentTask task = new GetUrlContentTask(_caller, this);
		task.execute(new String[] { _url, null, null });
	}

	@Override
	public void taskCompletionResult(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int resultNo = jsonObject.getInt("result");
			String msg = jsonObject.getString("msg");
			// Both paths show the same title and message; only the last startAlert argument
			// differs, true when result equals Setting.SUCCESS.
			if(resultNo == Setting.SUCCESS){
				UIHandler.startAlert(_caller, "卡號儲值", msg, true);
			} else {
				UIHandler.startAlert(_caller, "卡號儲值", msg, false);
			}
			WaitDialog.createInstance().close();
		} catch (Exception e) {
			InAppBillingException.process(_caller, "InGameServerSideResult", e.getLocalizedMessage());
		}
	}
}
