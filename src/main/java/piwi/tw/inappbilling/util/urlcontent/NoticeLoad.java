/*
 * When a ContentSetting subject reports it has finished, starts loading notice text from its
 * notice URL through NoticeText, using the main activity held in a static field.
 */
package piwi.tw.inappbilling.util.urlcontent;

import piwi.tw.inappbilling.ingame.PiwiBillingMainActivity;
import piwi.tw.inappbilling.util.NoticeText;

/**
 * Notice訊息資訊
 *
 */
public class NoticeLoad implements IGetSettingFinishedObserver {

	/**
	 * GetSetting.ashx回應時事件
	 */
	public void update(IGetSettingFinishedSubject notify) {
		if (!(notify instanceof ContentSetting)) return;
		ContentSetting setting = (ContentSetting)notify;
		NoticeText notice = new NoticeText();
		notice.startLoad(PiwiBillingMainActivity.MAIN_ACTIVITY, setting.getNoticeUrl());
	}

}
