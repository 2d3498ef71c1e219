/*
 * Callback a caller implements to receive a finished task's result object.
 */
package piwi.tw.inappbilling.factory.f1758play;

/**
 * 呼叫端實作，程序完成後以結果物件回呼update
 */
public interface ITaskResultO {
	public void update(ITaskResultS result);
}
