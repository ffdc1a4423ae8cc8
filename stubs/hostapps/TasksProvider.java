// Stand-in for the tasks app's provider (com.prinedex.regina.apps.tasks.Task): its task rows and its
// one row of list settings (sort positions as strings, "2147483647" for a column not sorted on).
package hostapps;

public class TasksProvider extends TableProvider {
	public static final String AUTHORITY = "com.prinedex.regina.apps.tasks.Task";

	@Override
	protected String[] tables() {
		return new String[] {
				"CREATE TABLE tasks (_id INTEGER PRIMARY KEY, priority INTEGER, title TEXT, start_date INTEGER,"
						+ " end_date INTEGER, end_yn INTEGER DEFAULT 0)",
				"CREATE TABLE settings (_id INTEGER PRIMARY KEY, filter_complete TEXT, filter_incomplete TEXT,"
						+ " sort_priority TEXT, sort_start_date TEXT, sort_end_date TEXT)" };
	}
}
