/*
 * Appends the stored user data to a URL as query parameters (product, userid, facextra and
 * acctSrc), each URL-encoded as UTF-8, and uses the Setting defaults for any key that is absent.
 */
package piwi.tw.inappbilling.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebUtil {
	public static String getAppBillingParamString(Context context, String url){
		StringBuilder builder = new StringBuilder(url);
		
			SharedPreferences settings = context.getSharedPreferences(Setting.APPNAME, 0);
			
			// With the defaults, a URL without "?" gets
			// "?product=17app8&userid=demo_user&facextra=temp&acctSrc=piwi"; a URL that already
			// contains "?" gets "&product=" instead.
			if(builder.toString().indexOf("?") != -1){
				builder.append("&product=");
				builder.append(encodeParam(settings.getString("product", Setting.PRODUCTDEFAULT)));				
			}else{
				builder.append("?product=");
				builder.append(encodeParam(settings.getString("product", Setting.PRODUCTDEFAULT)));
			}
			builder.append("&userid=");
			builder.append(encodeParam(settings.getString("userid", Setting.USERIDDEFAULT)));
			builder.append("&facextra=");
			builder.append(encodeParam(settings.getString("facextra", Setting.FACEXTRADEFFAULT)));
			builder.append("&acctSrc=");
			builder.append(encodeParam(settings.getString("acctsrc", Setting.ACCTSRCDEFAULT)));
		return builder.toString();
	}

	private static String encodeParam(String value){
		// A null value becomes the literal text "null"; UTF-8 support is guaranteed, so the
		// checked exception is rethrown unchecked.
		if(value == null){
			return "null";
		}
		try{
			return URLEncoder.encode(value, "UTF-8");
		}catch(UnsupportedEncodingException e){
			throw new IllegalStateException(e);
		}
	}
}
