/*
 * Looks up resource ids by name at runtime with Resources.getIdentifier in the caller's package,
 * so layouts and views can be used without a compiled resource class; a name that is not found
 * gives 0.
 */
package piwi.tw.inappbilling.util;

import android.content.Context;

public class ResourceUtil {
	/**
	 * 
	 * <strong>Reflect from not release r class.</strong><br>
	 * ResourceUtil.java
	 */

	public static int getLayoutId(Context appContext, String stringLayoutId) {
		return appContext.getResources().getIdentifier(stringLayoutId, "layout",
				appContext.getPackageName());
	}
	public static int getId(Context appContext, String stringId) {
		return appContext.getResources().getIdentifier(stringId, "id",
				appContext.getPackageName());
	}
}
