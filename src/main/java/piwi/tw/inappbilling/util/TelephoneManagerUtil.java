/*
 * Reads device details through system services: the telephony device id, with an empty string in
 * place of null, the Wi-Fi MAC address, and the Wi-Fi IPv4 address as dotted text. Each method
 * logs its value before returning it.
 */
package piwi.tw.inappbilling.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 
 * <strong>取得使用者行動生態</strong><br>
 */
public class TelephoneManagerUtil {
	public static String getIMEI(Context context){			        
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		String imei = telephonyManager.getDeviceId();
		Log.i("TelephoneManagerUtil", "getIMEI" + imei);
		if(imei == null){
			return "";
		}
		return imei;
	}
	public static String getMacAddr(Context context){				        
		WifiManager wifimanage = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);//取得WIFI服務   
		WifiInfo wifiinfo= wifimanage.getConnectionInfo();//取得WifiInfo物件   
		Log.i("TelephoneManagerUtil", "getMacAddr" + wifiinfo.getMacAddress());
		return  wifiinfo.getMacAddress();     
	}
	public static String getIPAddr(Context context){				        
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
		int ipAddress = wifiInfo.getIpAddress();
		String ip =  String.format("%d.%d.%d.%d",  (ipAddress & 0xff),  (ipAddress >> 8 & 0xff),  (ipAddress >> 16 & 0xff),  (ipAddress >> 24 & 0xff)); 
		
		Log.i("TelephoneManagerUtil", "getMacAddr" + ip);
		return  ip;
	}
}
