/*
 * Wraps every SQL read and write on the Tournament, Team and TeamInTournament tables behind plain
 * methods over one shared writable database. Each call fetches that database afresh from the
 * DatabaseHelper singleton, so all methods and any open transaction act on the same connection.
 * Inserts and deletes return SQLite's results as ids or booleans, and selects hand back open
 * cursors that the caller must close. Callers that batch writes wrap them in beginTransaction and
 * endTransaction on the same thread.
 */
package livescore.widget.rugby.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBAdapter 
{
	/**
	 * Every method goes through here, so all work shares the singleton helper's single writable
	 * connection.
	 */
	private synchronized SQLiteDatabase getDatabase()
	{
		return DatabaseHelper.getInstance().getWritableDatabase();
	}

	public void beginTransaction() {
		getDatabase().beginTransaction();
	}

	/**
	 * Always marks the transaction successful before ending it, so it always commits. Work done
	 * before an exception in the caller is kept, not rolled back.
	 */
	public void endTransaction() {
		try {
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
		}		
	}
	
	//Inserts
	public long insertTournament(String strID, String strGroup, String strName)
	{
		// Group is a SQL keyword, so ID and Group are bracket-quoted. SQLiteDatabase.insert
		// returns the new row id, or -1 when the row cannot be added, for example a duplicate
		// primary key.
		ContentValues initialValues = new ContentValues();
		initialValues.put("[ID]", strID);
		initialValues.put("[Group]", strGroup);
		initialValues.put("Name", strName);
		return getDatabase().insert("Tournament", null, initialValues);
	}
	public long insertTeam(String strID, String strName, Boolean booSelected, int intType)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("[ID]", strID);
		initialValues.put("Name", strName);
		// The queries below read Selected as 0 or 1, comparing it with 1 or with the BoolToInt
		// threshold.
		initialValues.put("Selected", booSelected);
		initialValues.put("Type", intType);
		return getDatabase().insert("Team", null, initialValues);
	}
	public long insertTeamInTournament(String strTournamentID, String strTeamID)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("[TournamentID]", strTournamentID);
		initialValues.put("TeamID", strTeamID);
		return getDatabase().insert("TeamInTournament", null, initialValues);
	}
	
	//Updates
	public boolean updateTeam(String strID, Boolean booSelected, int intType)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("Selected", booSelected);
		initialValues.put("Type", intType);
		// Returns true only when at least one Team row with that ID was changed.
		return getDatabase().update("Team", initialValues, "[ID]=?", new String[]{String.valueOf(strID)})>0;
	}
	public boolean updateTeamsInTournamentByGroup(String group, Boolean selected)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("Selected", selected);
		// The group is inlined with single quotes doubled: a group named Men's becomes 'Men''s'.
		// Every team in any tournament of that group gets the new Selected value.
		return getDatabase().update("Team", initialValues, "[ID] IN (SELECT TeamID FROM TeamInTournament TT INNER JOIN Tournament T ON T.ID=TT.TournamentID WHERE [Group] = '"+group.replace("'", "''")+"')", null)>0;
	}
	public boolean updateTeamsInTournament(String ID, Boolean selected)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("Selected", selected);
		// Unlike the group version, the tournament ID is passed as a bound argument.
		return getDatabase().update("Team", initialValues, "[ID] IN (SELECT TeamID FROM TeamInTournament WHERE [TournamentID] = ?)", new String[]{String.valueOf(ID)})>0;
	}
	
	//Selects
	public Cursor getTournament(String group, String name)
	{
		// Both values are inlined with quotes doubled. A null group or name throws before the
		// query runs.
		return getDatabase().rawQuery("SELECT T.[ID], T.[Group], T.[Name] FROM Tournament T WHERE T.[Group] = '"+group.replace("'", "''")+"' AND T.[Name] = '"+name.replace("'", "''")+"'", null);
	}
	public Cursor getAllTournaments()
	{
		return getDatabase().query("Tournament", new String[]{"[ID]", "[Group]", "Name"}, null, null, null, null, null);
	}
	public Cursor getTournamentGroupsWithTeams(boolean onlySelected)
	{
		// The threshold lets one query serve both modes. With onlySelected false it is Selected >=
		// 0 and matches every team. With true it is Selected >= 1 and matches only selected teams.
		// DISTINCT collapses the one row per joined team into one row per group.
		return getDatabase().rawQuery("SELECT DISTINCT T.[Group] FROM Tournament T INNER JOIN TeamInTournament TT ON T.[ID] = TT.[TournamentID] INNER JOIN Team ON TT.[TeamID] = Team.[ID] WHERE Team.Selected >= "+BoolToInt(onlySelected)+" ORDER BY T.[Group]", null);
	}
	public Cursor getTournamentsWithTeamsByGroup(boolean onlySelected, String group)
	{
		// Same threshold rule as above, limited to one group and listed once per tournament,
		// sorted by name.
		return getDatabase().rawQuery("SELECT DISTINCT T.[ID], T.[Group], T.Name FROM Tournament T INNER JOIN TeamInTournament TT ON T.[ID] = TT.[TournamentID] INNER JOIN Team ON TT.[TeamID] = Team.[ID] WHERE T.[Group] = '"+group.replace("'", "''")+"' AND Team.Selected >= "+BoolToInt(onlySelected)+" ORDER BY T.[Name]", null);
	}
	public Cursor getTeamsByTournament(boolean onlySelected, String ID)
	{
		// Columns come back in the order ID, Name, Selected, Type, so callers read them by index 0
		// to 3.
		return getDatabase().rawQuery("SELECT T.[ID], T.[Name], T.[Selected], T.[Type] FROM TeamInTournament TT INNER JOIN Team T ON TT.[TeamID] = T.[ID] WHERE TT.[TournamentID] = ? AND T.Selected >= "+BoolToInt(onlySelected)+" ORDER BY T.[Name]", new String[]{String.valueOf(ID)});
	}
	public Cursor getTeamsSelected()
	{
		// Unlike the threshold queries, this matches exactly 1.
		return getDatabase().rawQuery("SELECT T.[ID], T.[Name] FROM Team T WHERE T.Selected = 1", null);
	}
	public Cursor getAllTeams()
	{
		// Column 0 is the team ID, which the import reads to seed its known-team set.
		return getDatabase().rawQuery("SELECT T.[ID], T.[Name], T.[Selected], T.[Type] FROM Team T ORDER BY T.[Name]", null);
	}
	public Cursor getTeamsSearch(String searchstring)
	{
		// The term is matched anywhere in the name. An empty term gives LIKE '%%' and returns
		// every team.
		return getDatabase().rawQuery("SELECT T.[ID], T.[Name], T.[Selected], T.[Type] FROM Team T WHERE [Name] LIKE '%"+searchstring.replace("'", "''")+"%' ORDER BY T.[Name]", null);
	}
	public Cursor getAllTeamInTournaments()
	{
		// Column 0 is TournamentID and column 1 is TeamID. The import joins these into its pair
		// keys.
		return getDatabase().query("TeamInTournament", new String[]{"TournamentID", "TeamID"}, null, null, null, null, null);
	}
	
	//Delete
	public boolean deleteTournament(String strID)
	{
		// The delete helpers return true only when at least one row was removed.
		return getDatabase().delete("Tournament", "[ID] = ?" , new String[]{String.valueOf(strID)}) > 0;
	}
	public boolean deleteTeam(String strID)
	{
		return getDatabase().delete("Team", "[ID] = ?" , new String[]{String.valueOf(strID)}) > 0;
	}
	public boolean deleteTeamInTournament(String strTournamentID, String strTeamID)
	{
		return getDatabase().delete("TeamInTournament", "[TournamentID] = ? AND TeamID = ?" , new String[]{String.valueOf(strTournamentID), String.valueOf(strTeamID)}) > 0;
	}
	public boolean deleteTeamsInTournament(String strTournamentID)
	{
		return getDatabase().delete("TeamInTournament", "[TournamentID] = ?" , new String[]{String.valueOf(strTournamentID)}) > 0;
	}
	public boolean deleteTournaments()
	{
		// A null where clause removes every row in the table. The two methods below do the same
		// for their tables.
		return getDatabase().delete("Tournament", null, null)>0;
	}
	public boolean deleteTeams()
	{
		return getDatabase().delete("Team", null , null) > 0;
	}
	public boolean deleteTeamInTournaments()
	{
		return getDatabase().delete("TeamInTournament", null , null) > 0;
	}	
	
	
	/**
	 * Turns the onlySelected flag into the lower bound for Selected used in the queries above.
	 */
	private int BoolToInt(boolean value)
	{
		return (value?1:0);		
	}
}
