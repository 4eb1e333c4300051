/*
 * Callback contract for protocol events: an implementer gets one method per event kind, each
 * carrying that event's fields as strings and ints, while onReady carries none.
 */
package RalneMex;

public interface ProtocolEventListener {
	void onParameterStatus(String event, String stage, String report);
	void onMessageType(int type, String text);
	void onUnknownMessage(String info);
	void onWarning(String event, String text, int severity, String awareness);
	void onNotification(String text, String code, int severity, String type);
	void onReady();
	void onAuthenticate(String event, String phase);
	void onCommandComplete(String status, String count, String text);
	void onNoticeDetail(String event, String status, String code, String concurrencyToken);
	void onFieldDescription(int degree, String event, int type, String stage, String report, String intent, String unity, int number);
	void onDataRow(String value, String code, String value1, String number);
	void onBackendKeyData(String id, String conn, String accessor);
}
