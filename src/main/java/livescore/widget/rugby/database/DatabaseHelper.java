/*
 * Opens the app's single SQLite database through one lazily built helper and creates its schema
 * and starting data the first time the database file is made. onCreate runs CreateDB, which builds
 * the three tables, then loads the rows from Data1 inside a single transaction. Schema errors are
 * logged and the data load is still tried. Progress and failures go to the debug log, and
 * analytics events mark the start and the successful end of a new install.
 */
package livescore.widget.rugby.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import livescore.widget.rugby.database.data.Data1;
import livescore.widget.rugby.helper.DebugHelper;
import livescore.widget.rugby.helper.GoogleAnalyticsHelper;
import livescore.widget.rugby.helper.ResourceHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Shared by every caller through getInstance, so one SQLiteOpenHelper and one connection serve
     * the whole app.
     */
    private static DatabaseHelper helper;

    private static final String DATABASE_NAME = "Livescore";
	private static final int DATABASE_VERSION = 1 ;
	
	private static final String TABLE_TOURNAMENT_CREATE = "CREATE TABLE IF NOT EXISTS Tournament ([ID] TEXT, [Group] TEXT, Name TEXT, PRIMARY KEY([ID] ASC));";

	private static final String TABLE_TEAM_CREATE = "CREATE TABLE IF NOT EXISTS [Team] ([ID] TEXT, [Name] TEXT, [Selected] INTEGER, [Type] INTEGER, PRIMARY KEY([ID] ASC));";
	
	/**
	 * The composite primary key allows each tournament and team pair only once. Both foreign keys
	 * cascade deletes from Tournament and Team.
	 */
	private static final String TABLE_TEAMINTOURNAMENT_CREATE = "CREATE TABLE IF NOT EXISTS TeamInTournament (TournamentID TEXT, TeamID TEXT, PRIMARY KEY(TournamentID ASC, TeamID ASC), FOREIGN KEY(TournamentID) REFERENCES Tournament([ID]) ON DELETE CASCADE, FOREIGN KEY(TeamID) REFERENCES Team([ID]) ON DELETE CASCADE);";
	
    /**
     * Synchronized so that concurrent first calls cannot build two helpers. It is built with the
     * application context from ResourceHelper.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (helper == null)
            helper = new DatabaseHelper(ResourceHelper.getAppContext());
        return helper;
    }

    DatabaseHelper(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		CreateDB(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{	
				
	}
	
    /**
     * The data step commits only if AddData returns. On an exception setTransactionSuccessful is
     * skipped, so endTransaction in the finally block rolls the rows back and the "End" event is
     * never sent.
     */
    public void CreateDB(SQLiteDatabase db)
    {
		GoogleAnalyticsHelper.TrackStatisticNewInstallEvent(ResourceHelper.getAppContext(), "Start");
    	DebugHelper.AddEvent("CreateDB");
		try
		{
			DebugHelper.AddEvent("Create Structure Start");
			db.execSQL(TABLE_TOURNAMENT_CREATE);
			db.execSQL(TABLE_TEAM_CREATE);
			db.execSQL(TABLE_TEAMINTOURNAMENT_CREATE);
			DebugHelper.AddEvent("Create Structure End");
		}
		catch (Exception e)
		{
			// Caught and logged, so the data load below is still attempted even if a table failed
			// to be created.
			DebugHelper.AddException(e, "Create DB structure");
		}
		try
		{
			DebugHelper.AddEvent("Create Data Start");
	        db.beginTransaction();
			Data1.AddData(db);
	        db.setTransactionSuccessful();
			GoogleAnalyticsHelper.TrackStatisticNewInstallEvent(ResourceHelper.getAppContext(), "End");
		}
		catch (Exception e)
		{
			DebugHelper.AddException(e, "Create DB teams and tournaments");
		}	
		finally
		{
	        if (db != null) {
	            db.endTransaction();
	        }
	    	DebugHelper.AddEvent("Create Data End");
		}
    }
}
