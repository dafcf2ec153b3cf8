/*
 * Seeds a new database with a fixed set of tournaments and teams under the ids the score feed
 * uses. AddData inserts every tournament row first, then each team as unselected with type 0.
 * After each team it adds one TeamInTournament link for every tournament id listed after the
 * team's name.
 */
package livescore.widget.rugby.database.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * The tournaments and teams that a new database starts with, with the ids that the score feed
 * uses. TeamImport adds and links the rest later.
 */
public class Data1
{
	// ID, Group, Name
	private static final String[][] mTournaments = {
		{"1001", "International", "Six Nations"},
		{"1002", "International", "The Rugby Championship"},
		{"1003", "England", "Premiership Rugby"},
		{"1004", "England", "Super League"},
		{"1005", "Australia", "NRL"},
	};

	// ID, Name, then the IDs of the tournaments the team plays in
	private static final String[][] mTeams = {
		{"2001", "England", "1001"},
		{"2002", "France", "1001"},
		{"2003", "Ireland", "1001"},
		{"2004", "Italy", "1001"},
		{"2005", "Scotland", "1001"},
		{"2006", "Wales", "1001"},
		{"2007", "New Zealand", "1002"},
		{"2008", "South Africa", "1002"},
		{"2009", "Australia", "1002"},
		{"2010", "Argentina", "1002"},
		{"2011", "Bath", "1003"},
		{"2012", "Leicester Tigers", "1003"},
		{"2013", "Saracens", "1003"},
		{"2014", "Harlequins", "1003"},
		{"2015", "Wigan Warriors", "1004"},
		{"2016", "St Helens", "1004"},
		{"2017", "Leeds Rhinos", "1004"},
		{"2018", "Warrington Wolves", "1004"},
		{"2019", "Melbourne Storm", "1005"},
		{"2020", "Penrith Panthers", "1005"},
		{"2021", "Sydney Roosters", "1005"},
		{"2022", "Brisbane Broncos", "1005"},
	};

	/**
	 * Tournaments go in before teams, so every link row names a tournament that already exists.
	 * The rows are inserted without looking for existing ids.
	 */
	public static void AddData(SQLiteDatabase db)
	{
		for (String[] tournament : mTournaments)
		{
			// The row's three strings fill ID, Group and Name in order; GROUP is an SQL keyword,
			// so SQLite needs the bracket quotes.
			db.execSQL("INSERT INTO Tournament ([ID], [Group], Name) VALUES (?, ?, ?)", tournament);
		}
		for (String[] team : mTeams)
		{
			db.execSQL("INSERT INTO Team ([ID], [Name], [Selected], [Type]) VALUES (?, ?, 0, 0)", new Object[]{team[0], team[1]});
			// Index 2 onward are tournament ids, so a row such as {"3001", "X", "1001", "1002"}
			// would give that team two links.
			for (int i = 2; i < team.length; i++)
			{
				db.execSQL("INSERT INTO TeamInTournament (TournamentID, TeamID) VALUES (?, ?)", new Object[]{team[i], team[0]});
			}
		}
	}
}
