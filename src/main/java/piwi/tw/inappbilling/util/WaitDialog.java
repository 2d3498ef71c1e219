/*
 * Keeps one shared ProgressDialog, so whoever opens the wait dialog and whichever callback ends it
 * can close it without passing it around. Each show replaces the reference, so close dismisses
 * only the latest dialog.
 */
package piwi.tw.inappbilling.util;

import android.app.ProgressDialog;
import android.content.Context;

public class WaitDialog {
	public static synchronized WaitDialog createInstance(){
		return WAIT;
	}
	private static WaitDialog WAIT = new WaitDialog();
	private ProgressDialog _dialog = null;
	
	public synchronized void show(Context ctx, String title, String message){
		_dialog = ProgressDialog.show(ctx, title,message, true, true);
	}
	public synchronized void close(){
		if(_dialog != null)
			_dialog.dismiss();
		_dialog = null;
	}
}
