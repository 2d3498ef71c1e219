/*
 * Downloads the body of one URL in the background and hands it to an ITaskDelegate on the UI
 * thread. doInBackground fetches params[0] with loadContent and keeps the text in _content, and
 * onPostExecute then passes _content to the delegate's taskCompletionResult. On failure the error
 * goes to InAppBillingException.process and the delegate is still called, with null for a fresh
 * task.
 */
package piwi.tw.inappbilling.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import piwi.tw.inappbilling.util.exception.InAppBillingException;

public class GetUrlContentTask extends AsyncTask<String, Void, String> {
	private ITaskDelegate _delegate=null;
	private String _content;
	private Activity _caller = null;
	public GetUrlContentTask(Activity caller, ITaskDelegate delegate ) {
		this._caller = caller;
		this._delegate = delegate;
	}

	public String getContent() {
		return _content;
	}
	public String loadContent(String url) throws ParseException, IOException{
		HttpClient client = new DefaultHttpClient();  
		HttpGet request = new HttpGet(url);					
		HttpResponse responses = client.execute(request);
		HttpEntity entity = responses.getEntity();
		// The body is returned whatever the HTTP status is, decoded with the entity's charset or
		// the library default.
		return EntityUtils.toString(entity);

	}
	@Override
	protected String doInBackground(String... params) {
		try {

			_content =	loadContent(params[0]);
			Log.d(this.getClass().getSimpleName(), _content);


		} catch (Exception ex) {
			InAppBillingException.process(_caller, "setProductDetail", ex.getLocalizedMessage());
		} 
		return _content;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		_delegate.taskCompletionResult(_content);
	}

}
