/*
 * Main-thread Handler singleton that lets any thread show an alert, show a toast, or press Back on
 * an activity. The static startAlert, startToast and activityBack methods wrap their arguments in
 * a Message tagged with a code from Setting.UIHandlerMessage and send it. handleMessage then runs
 * on the main looper and dispatches by code to a private helper, which checks the payload type and
 * logs an error when it does not match.
 */
package piwi.tw.inappbilling.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

/**
 * 
 * </br> UIHandler.java 透過 Handler 顯示對話框、Toast 及返回上一頁
 */
public class UIHandler extends Handler {
	public static class ShowToastData {
		private Context _context;

		public ShowToastData(Context context, String text) {
			this._context = context;
			this._text = text;
		}

		private String _text;

		private ShowToastData() {

		}
	}

	/**
	 * _isFinish decides whether pressing OK also finishes the activity.
	 */
	public static class ShowAlertData {
		private Activity _activity;

		public ShowAlertData(Activity activity, String title,
				String msg, boolean isFinish) {
			this._activity = activity;
			this._title = title;
			this._msg = msg;
			this._isFinish = isFinish;
		}

		private String _title;
		private String _msg;
		private boolean _isFinish = true;

		private ShowAlertData() {

		}
	}

	public static UIHandler UI_HANDLER = null;

	/**
	 * Synchronized so that first calls arriving from different threads create only one instance.
	 */
	public static synchronized UIHandler createInstance() {
		if (UI_HANDLER == null) {
			UI_HANDLER = new UIHandler();
		}
		return UI_HANDLER;
	}

	private UIHandler() {
		// Binding to the main looper lets the handler be created on any thread, such as
		// PWebViewClient's timeout thread, while messages are still handled on the UI thread.
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case Setting.UIHandlerMessage.SHOW_ALERT:
			showAlert(msg.obj);
			break;
		case Setting.UIHandlerMessage.SHOW_TOAST:
			showToast(msg.obj);
			break;
		case Setting.UIHandlerMessage.ACTIVITY_BACK:
			activityBack(msg.obj);
			break;
		// Unknown codes are ignored.
		default:
			break;
		}
	}

	private void activityBack(Object data) {
		if (!(data instanceof Activity)) {
			Log.e("activityBack",
					"data is not instanceof Activity:" + data.getClass());
		} else {
			Activity activity = (Activity) data;
			activity.onBackPressed();
		}
	}

	private void showToast(Object data) {
		if (!(data instanceof ShowToastData)) {
			Log.e("showToast",
					"data is not instanceof ShowToastData:" + data.getClass());
		} else {
			ShowToastData showToastData = (ShowToastData) data;
			Context context = showToastData._context;
			String text = showToastData._text;
			Toast toast = Toast.makeText(context, text,
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void showAlert(Object data) {
		if (!(data instanceof ShowAlertData)) {
			Log.e("showAlert",
					"data is not instanceof ShowAlertData:" + data.getClass());
		} else {
			ShowAlertData showAlertData = (ShowAlertData) data;
			final Activity activity = showAlertData._activity;
			String title = showAlertData._title;
			String msg = showAlertData._msg;
			final boolean finish = showAlertData._isFinish;

			// The builder needs an Activity context; since the dialog is not cancelable, only OK
			// closes it, so the finish step cannot be bypassed with Back.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (finish) {
								activity.finish();
							}
						}
					});
			builder.setCancelable(false);
			builder.show();
		}
	}

	public static void startAlert(Activity activity, String title,
			String msg, boolean isFinish) {
		// Message.obtain takes a message from the shared pool instead of allocating a new one.
		Message message = Message.obtain();
		message.what = Setting.UIHandlerMessage.SHOW_ALERT;
		ShowAlertData data = new ShowAlertData(activity, title, msg, isFinish);
		message.obj = data;
		createInstance().sendMessage(message);

	}

	public static void startToast(Context context, String text) {
		Message message = Message.obtain();
		message.what = Setting.UIHandlerMessage.SHOW_TOAST;
		ShowToastData data = new ShowToastData(
				context, text);
		message.obj = data;
		UIHandler.createInstance().sendMessage(message);
	}

	/**
	 * Posts the activity itself as the payload; the private activityBack(Object) then calls
	 * onBackPressed on the UI thread.
	 */
	public static void activityBack(Activity activity){
		Message message = Message.obtain();
		message.what =  Setting.UIHandlerMessage.ACTIVITY_BACK;
		message.obj = activity;
		UIHandler.createInstance().sendMessage(message);
	}
}
