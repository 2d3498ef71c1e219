/*
 * Observer side of the settings fetch; update receives the subject that finished.
 */
package piwi.tw.inappbilling.util.urlcontent;

/**
 * 訂閱GetSetting.ashx執行完的事件
 */
public interface IGetSettingFinishedObserver {
	public void update(IGetSettingFinishedSubject notify);
}
