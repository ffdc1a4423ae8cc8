// Stand-in for the system call log provider (authority call_log): the calls table with the type and
// new flags the missed-call count reads.
package hostapps;

public class CallLogProvider extends TableProvider {
	public static final String AUTHORITY = "call_log";

	@Override
	protected String[] tables() {
		// Only these five columns exist here, while Android's calls table also holds duration,
		// name and more.
		return new String[] { "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, new INTEGER)" };
	}
}
