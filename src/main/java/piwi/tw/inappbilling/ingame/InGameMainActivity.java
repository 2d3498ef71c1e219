/*
 * Runs a card top-up screen in two steps. onCreate hides the card id and password inputs, asks the
 * ContentSetting in-game step URL (with app billing parameters and trackId) for instructions, and
 * wires the confirm button. The reply's tradeType chooses the path: for the web side, a URL built
 * from authCode, facId, facMemId and hash opens WebViewActivity and this activity finishes; for
 * the server side, the inputs are shown and the reply is stored in _jsonStep1. Pressing confirm
 * then builds the server-side URL with the typed card id and password and passes it to
 * InGameServerSideResult. Errors go to InAppBillingException.process.
 */
package piwi.tw.inappbilling.ingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import piwi.tw.inappbilling.util.GetUrlContentTask;
import piwi.tw.inappbilling.util.ITaskDelegate;
import piwi.tw.inappbilling.util.ResourceUtil;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.WaitDialog;
import piwi.tw.inappbilling.util.WebUtil;
import piwi.tw.inappbilling.util.WebViewActivity;
import piwi.tw.inappbilling.util.exception.InAppBillingException;
import piwi.tw.inappbilling.util.track.GetTrackParams;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;

public class InGameMainActivity extends Activity implements ITaskDelegate {
	/**
	 * This stays null until a server-side reply arrives; the confirm button stays invisible until
	 * then, so a click cannot reach processServerSide with null.
	 */
	private JSONObject _jsonStep1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "activity_in_game_main"));

		// The inputs are hidden before the request, so nothing can be typed or confirmed until the
		// reply selects the server-side path.
		setVisibleToCmpnts(false);
		getInGame3_1();
		setBtnMyCardInGame();
	}

	private void setVisibleToCmpnts(boolean toVisible){
		// INVISIBLE hides the views but keeps their space in the layout, so the screen does not
		// shift when they reappear.
		int visible = toVisible?View.VISIBLE:View.INVISIBLE;
		// View ids are looked up by resource name at run time through ResourceUtil, so the layout
		// must contain views with these exact names.
		int edtIdId = ResourceUtil.getId(this, "edtID");
		int edtPwdId = ResourceUtil.getId(this, "edtPWD");
		int txtView1Id = ResourceUtil.getId(this, "textView1");
		int txtView2Id = ResourceUtil.getId(this, "textView2");
		int btnConfirmId = ResourceUtil.getId(this, "btnInGameConfirm");
		EditText edtId = (EditText) this.findViewById(edtIdId);
		EditText edtPwd = (EditText) this.findViewById(edtPwdId);
		TextView txtView1 = (TextView) this.findViewById(txtView1Id);
		TextView txtView2 = (TextView) this.findViewById(txtView2Id);
		Button btnConfirm = (Button) this.findViewById(btnConfirmId);
		edtId.setVisibility(visible);
		edtPwd.setVisibility(visible);
		txtView1.setVisibility(visible);
		txtView2.setVisibility(visible);
		btnConfirm.setVisibility(visible);
	}

	public void setBtnMyCardInGame() {
		int btnInGameId = ResourceUtil.getId(this, "btnInGameConfirm");
		final Button btnInGame = (Button) this.findViewById(btnInGameId);
		btnInGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int edtIdId = ResourceUtil.getId(InGameMainActivity.this, "edtID");
				EditText edtId = (EditText) InGameMainActivity.this.findViewById(edtIdId);
				String id = edtId.getText().toString();
				int edtPwdId = ResourceUtil.getId(InGameMainActivity.this, "edtPWD");
				EditText edtPwd = (EditText) InGameMainActivity.this.findViewById(edtPwdId);
				String pwd = edtPwd.getText().toString();
				try {
					// Only a JSONException is caught here, so this covers a stored reply that
					// lacks url, tranid or authCode.
					processServerSide(_jsonStep1, id, pwd);
				} catch (JSONException e) {
					InAppBillingException.process(InGameMainActivity.this, "InGameMainActivity", "擷取ingame資訊錯誤：" + e.getLocalizedMessage());
				}
			}
		});
	}

	public void getInGame3_1() {
		try {
			// The wait dialog shown here is closed at the start of taskCompletionResult.
			WaitDialog.createInstance().show(InGameMainActivity.this, "讀取設定資訊", "請稍後");
			GetUrlContentTask task = new GetUrlContentTask(this, this);
			String url = ContentSetting.createInstance().getMycardInGame3_1();
			url = WebUtil.getAppBillingParamString(InGameMainActivity.this, url);
			try {
				// If getTrackId throws, the request still goes out without the trackId parameter.
				url = new StringBuffer(url).append("&trackId=").append(GetTrackParams.getTrackId(this)).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			task.execute(new String[] { url, null, null });
		} catch (Exception e) {
			InAppBillingException.process(this, "InGameMainActivity", "擷取ingame資訊錯誤：" + e.getLocalizedMessage());
		}
	}

	/**
	 * The four values are appended unencoded, unlike the card fields in getServerSideUrl; for
	 * example, url "u" with authCode "A" starts the result with "u?authCode=A&facId=".
	 */
	public String getWebSideUrl(String url, String authCode, String facId, String facMemId, String hash) {
		StringBuffer sb = new StringBuffer(url);
		sb.append("?authCode=").append(authCode);
		sb.append("&facId=").append(facId);
		sb.append("&facMemId=").append(facMemId);
		sb.append("&hash=").append(hash);
		return sb.toString();
	}

	public String getServerSideUrl(String url, String tranId, String authCode, String cardId, String cardPwd) {
		StringBuffer sb = new StringBuffer(url);
		sb.append("?authCode=").append(authCode);
		// Card id and password are URL-encoded after String.valueOf, so null becomes the text
		// "null"; tranId and authCode are appended as they came from the reply.
		sb.append("&cardid=").append(URLEncoder.encode(String.valueOf(cardId)));
		sb.append("&cardpwd=").append(URLEncoder.encode(String.valueOf(cardPwd)));
		sb.append("&tranid=").append(tranId);
		try {
			sb.append("&trackId=").append(GetTrackParams.getTrackId(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The app billing parameters are added last, after the trackId, to the full server-side
		// URL.
		return WebUtil.getAppBillingParamString(this, sb.toString());
	}

	public void toWebSide(String url) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url);
		// CLEAR_TOP together with finish() removes this activity, so going back from the web view
		// does not return to this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void processWebSide(JSONObject json) throws JSONException {
		// Any of the five keys missing throws a JSONException, which taskCompletionResult passes
		// to InAppBillingException.process.
		String url = json.getString("url");
		String authCode = json.getString("authCode");
		String facId = json.getString("facId");
		String facMemId = json.getString("facMemId");
		String hash = json.getString("hash");
		url = getWebSideUrl(url, authCode, facId, facMemId, hash);
		toWebSide(url);
	}

	private void processServerSide(JSONObject json, String cardId, String cardPwd) throws JSONException {
		String url = json.getString("url");
		String tranId = json.getString("tranid");
		String authCode = json.getString("authCode");
		url = getServerSideUrl(url, tranId, authCode, cardId, cardPwd);
		// The top-up request and its result alert are handled by InGameServerSideResult, with this
		// activity as the alert's caller.
		InGameServerSideResult serverResult = new InGameServerSideResult(this, url);
		serverResult.start();
	}

	@Override
	public void taskCompletionResult(String result) {
		try {
			// The dialog is closed before parsing, so it is closed even when the reply is invalid.
			WaitDialog.createInstance().close();
			JSONObject jsonObject = new JSONObject(result);
			// Any tradeType other than the two settings constants does nothing more: the dialog is
			// already closed and the inputs stay hidden.
			int tradeType = jsonObject.getInt("tradeType");
			if (tradeType == Setting.MYCARD_INGAME_WEBSIDE) {
				processWebSide(jsonObject);
			} else if (tradeType == Setting.MYCARD_INGAME_SERVERSIDE) {
				// Showing the inputs makes the confirm button clickable, and the reply is stored
				// in _jsonStep1 for the click handler to read.
				setVisibleToCmpnts(true);
				_jsonStep1 = jsonObject;
			}
		} catch (Exception e) {
			InAppBillingException.process(this, "InGameMainActivity", "擷取ingame資訊錯誤：" + e.getLocalizedMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any menu items.
		return true;
	}
}
