/*
 * Base activity whose Back key sends the whole task to the background instead of finishing; every
 * other key goes to the default handling.
 */
package piwi.tw.inappbilling.util;

import android.app.Activity;
import android.view.KeyEvent;

public class PiwiInAppBillingMainActivity extends Activity {
/**
 * 	
 * <strong>override 的方法 </strong><br>
 * PiwiInAppBillingMainActivity.java
 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	
	if (keyCode == KeyEvent.KEYCODE_BACK) { 
		moveTaskToBack(true); 
		return true; 
	} 
	
	return super.onKeyDown(keyCode, event); 
	} 

}
