// Stand-in for the system message store (authority sms): the inbox with the read flag the unread
// count reads.
package hostapps;

public class SmsProvider extends TableProvider {
	public static final String AUTHORITY = "sms";

	@Override
	protected String[] tables() {
		// Here inbox is a table of its own, whereas Android's SMS provider keeps one sms table and
		// serves inbox filtered by message type.
		return new String[] { "CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, read INTEGER DEFAULT 0)" };
	}
}
