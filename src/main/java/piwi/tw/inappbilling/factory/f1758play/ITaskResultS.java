/*
 * Result of a finished task; Login, Register and PhoneStatus arrive as this type.
 */
package piwi.tw.inappbilling.factory.f1758play;

/**
 * 程序完成後通知ITaskResultO
 */
public interface ITaskResultS {
	public void notifyFinished();
}
