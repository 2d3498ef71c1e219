/*
 * Fetches the device's public IP address as plain text from a fixed web service, on a background
 * thread when run as an AsyncTask. getCurrentIP makes a blocking GET and returns the body only
 * when its declared length is known and under 1024 bytes; in every other case, and on any
 * exception, it returns null.
 */
package piwi.tw.inappbilling.util;

import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 
 * 取得外部ip 
 */
public class GetExternalIP extends AsyncTask<String, Void, String>{
	public String getCurrentIP(){	
		try {
			HttpClient client = new DefaultHttpClient();  
			HttpGet request = new HttpGet("http://whatismyip.everdot.org/ip");
			HttpResponse response = client.execute(request);
			
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				long len = entity.getContentLength();
				// A length of -1 means the server sent no length, and that is treated like a
				// missing body.
				if (len != -1 && len < 1024) {
					return EntityUtils.toString(entity);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 
	 * <strong>implement 的方法 </strong><br>
	 * AsyncTask.java
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected String doInBackground(String... params) {
		return getCurrentIP();
	}

}
