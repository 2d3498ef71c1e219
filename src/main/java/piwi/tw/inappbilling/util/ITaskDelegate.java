/*
 * Callback that receives the content read from a URL as one string.
 */
package piwi.tw.inappbilling.util;

/**
 * GetUrlContentTask 讀取完成後的回呼
 */
public interface ITaskDelegate {
	public void taskCompletionResult(String result);
}
