/*
 * Subject side of the settings fetch: observers register and unregister here, and notifyFinished
 * is their finish signal.
 */
package piwi.tw.inappbilling.util.urlcontent;

/**
 * GetSetting.ashx執行完後通知訂閱者
 */
public interface IGetSettingFinishedSubject {
	public void register(IGetSettingFinishedObserver observer);

	public void unRegister(IGetSettingFinishedObserver observer);

	public void notifyFinished();
}
