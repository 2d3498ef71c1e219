package piwi.tw.inappbilling.util.track;

import android.content.Context;

import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

/**
 * 取得ManageOperate.xml內的Tracker_ID等屬性值
 *
 */
public class GetTrackParams {

	/**
	 * 取得ManageOperate.xml內的TRACKID值
	 * @param context Activity Context
	 * @return TRACKID值
	 */
	public static String getTrackId(Context context) throws Exception {
		return getParam(context, "/ROOT/TRACKID/text()");
	}
	
	/**
	 * 透過XPath取得ManageOperate.xml內的值
	 * @param context Activity Context
	 * @param query Xpath
	 * @return 指定的屬性值
	 */
	private static String getParam(Context context, String query) throws Exception {
		
		// The XML is read from the assets folder on every call, and a missing file throws out of
		// this method.
		try (InputStream in = context.getResources().getAssets().open("ManageOperate.xml")) {
			InputSource source = new InputSource(in);
			XPath xPath = XPathFactory.newInstance().newXPath();
			// When the query matches no node, evaluate returns an empty string.
			return xPath.evaluate(query, source);
		}
	}
}
