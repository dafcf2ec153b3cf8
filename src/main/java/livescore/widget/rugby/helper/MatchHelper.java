/*
 * Keeps the shared in-memory match list, with mMatchesHashtable mapping each match key to its
 * index in that list so GetMatch can find a match by key. SaveMatches serializes the list to a
 * Base64 string in the private DATA preferences along with the save time. LoadMatches restores it
 * only when the list is empty and the save is under eight hours old, and rebuilds the key index.
 * The number of selected teams is read from the database once and cached until ResetSelectedTeams.
 * getMessage uses that count and the ScoreService connection state to choose a placeholder
 * message.
 */
package livescore.widget.rugby.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import livescore.widget.rugby.dataimport.ScoreService;
import livescore.widget.rugby.model.Match;

public class MatchHelper {

	public enum MessageType { NoMatches, NoTeamsSelected, ConnectingToMatchSchedule, Error };	
	
	private static List<Match> mMatches = new ArrayList<Match>();
	private static HashMap<String,Integer> mMatchesHashtable = new HashMap<String,Integer>();
	private static HashMap<String,Integer> mRemovedFinishedMatchesHashtable = new HashMap<String,Integer>();

	/**
	 * -1 means not yet counted; any other value is the cached number of selected-team rows.
	 */
	private static int mSelectedTeams = -1;
	/**
	 * 8 h × 60 min × 60 s × 1000 ms = 28,800,000 ms, the greatest age of saved matches that
	 * LoadMatches accepts.
	 */
	private static int mMilliSecondsToRememberSavedMatches = 8 * 60 * 60 * 1000;

	public static List<Match> Matches() {
		return mMatches;
	}

	public static HashMap<String, Integer> MatchesHashtable() {
		return mMatchesHashtable;
	}

	public static HashMap<String, Integer> RemovedFinishedMatchesHashtable() {
		return mRemovedFinishedMatchesHashtable;
	}

	public static void ResetSelectedTeams()
	{
		mSelectedTeams = -1;
	}
	
	/**
	 * Any failure while counting is swallowed, so this can still return -1 if the database cannot
	 * be read.
	 */
	public static int getSelectedTeams() {
		
		try
		{
			setSelectedTeams();
		}
		catch (Exception e)
		{
		}
		
		return mSelectedTeams;
	}

	public static Match GetMatch(String key) {
		
		// Relies on each key's stored index pointing at that same match in Matches(); LoadMatches
		// keeps the two in step.
		return MatchesHashtable().containsKey(key) ? Matches().get(MatchesHashtable().get(key)) : null;		
	}
	
	/**
	 * Checks run in order: zero selected teams wins; then a connection already made means the
	 * schedule had no matches; otherwise the service is still connecting. Any exception, including
	 * one while counting teams, gives Error.
	 */
	public static MessageType getMessage() {
		MessageType messageType;

		try
		{
			setSelectedTeams();
		
			if (mSelectedTeams == 0)
			{
				messageType = MessageType.NoTeamsSelected;
			}
			else
			{
				if (ScoreService.getScoreService() != null &&
					ScoreService.getScoreService().getHasMadeInternetConnection())
				{
					messageType = MessageType.NoMatches;
				}
				else
				{
					messageType = MessageType.ConnectingToMatchSchedule;
				}
			}
		}
		catch (Exception e)
		{
			messageType = MessageType.Error;
		}

		return messageType;
	}

	private static void setSelectedTeams() {
		
		// Counts only while the cache is -1, so the query and the two analytics events run once
		// per reset, not on every call.
		if (mSelectedTeams == -1)
		{
			Cursor c = DBHelper.getDB().getTeamsSelected();
	
			mSelectedTeams = c.getCount();
			
			c.close();

			// Counts are reported only when at least one team is selected. The second event
			// carries the number of widget types registered in WidgetHelper.
			if (mSelectedTeams > 0)
			{
				GoogleAnalyticsHelper.TrackStatisticAppCountEvent(ResourceHelper.getAppContext(), "Teams", mSelectedTeams);
				GoogleAnalyticsHelper.TrackStatisticAppCountEvent(ResourceHelper.getAppContext(), "Widgets", WidgetHelper.getWidgets().size());
			}
		}
	}
	
	public static String getMatchesToString() {
		
		String matches = "";
		
		if (Matches() != null)
		{
			for (Iterator<Match> iter = Matches().iterator(); iter.hasNext();)
			{
				Match match = iter.next();
				matches += match.toString() + "\n";
			}
		}
		
		return matches;
	}

	public static void SaveMatches() {
		
		try
		{
			if (Matches() != null && Matches().size() > 0)
			{
				// The cast holds for the initial ArrayList and for lists restored by LoadMatches.
				String data = ResourceHelper.ObjectToString((ArrayList<Match>)Matches());
		
				if (data != null && !data.equals(""))
				{
					DebugHelper.SetEvent("MatchHelper SaveMatches");
					
					SharedPreferences settings = ResourceHelper.getAppContext().getSharedPreferences(ResourceHelper.DATA, Context.MODE_PRIVATE);
		
					SharedPreferences.Editor editor = settings.edit();
					// Date and data are committed together, so LoadMatches judges the age of
					// exactly this data.
					editor.putLong(ResourceHelper.DATA_DATE, (new Date()).getTime());
					editor.putString(ResourceHelper.DATA_MATCHES, data);
		
					editor.commit();
				}
			}
		}
		catch (Exception e)
		{
			DebugHelper.AddException(e, "MatchHelper SaveMatches");
		}
	}


	public static void LoadMatches() {
		
		try 
		{
			// Saved data never replaces a list that already holds matches.
			if (Matches() == null || Matches().size() == 0)
			{
				SharedPreferences settings = ResourceHelper.getAppContext().getSharedPreferences(ResourceHelper.DATA, Context.MODE_PRIVATE);
		
				Long date = settings.getLong(ResourceHelper.DATA_DATE, -1);
		
				// -1 is the default when nothing was ever saved.
				if (date == -1)
				{
					return;
				}
				else
				{
					// For example, data saved at time t is accepted until t + 28,800,000 ms. After
					// that it is ignored and the list stays empty.
					if (date + mMilliSecondsToRememberSavedMatches  > (new Date()).getTime())
					{
						String data = settings.getString(ResourceHelper.DATA_MATCHES, "");
		
						if (data == null || data.equals(""))
						{
							return;
						}
						else
						{
							ArrayList<Match> matches = (ArrayList<Match>)ResourceHelper.ObjectFromString(data);
		
							// A null or empty restored list is ignored, leaving the current list
							// in place.
							if (matches != null && matches.size() > 0)
							{
								mMatches = matches;
								// The index is rebuilt from scratch so each key maps to its new
								// position; a repeated key keeps its last index.
								mMatchesHashtable.clear();
		
								for (int j = 0; j < mMatches.size(); j++)
								{
									mMatchesHashtable.put(mMatches.get(j).getKey(), j);
								}
		
		
								DebugHelper.SetEvent("MatchHelper LoadMatches");
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugHelper.AddException(e, "MatchHelper LoadMatches");
		}
	}
}
