/*
 * Gives lazily created, shared access to one DBAdapter held in a static field.
 */
package livescore.widget.rugby.helper;

import livescore.widget.rugby.database.DBAdapter;

public class DBHelper {
	private static DBAdapter db;
	
	public static DBAdapter getDB()
	{
		if (db == null)
		{
			db = new DBAdapter();
		}
		
		return db;
	}
}
