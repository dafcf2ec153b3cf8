/*
 * Runs an Android service whose background thread polls a remote XML score feed and merges the
 * matches involving the user's selected teams into the shared list held by MatchHelper. Control
 * goes from onBind or onStart through onInit to StartImportThread. Its loop wakes every minute and
 * calls ImportScores once the last completed import plus mUpdateMinutes has passed; Refresh and
 * ForceRefresh cut that sleep short. ImportScores adds or replaces each match by key through
 * MatchHelper's key-to-index table, drops stale or unselected matches, picks the next interval
 * from kickoff times, then updates widgets and saves. Callers poll two flags that clear as they
 * are read.
 */
package livescore.widget.rugby.dataimport;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import livescore.widget.rugby.R;
import livescore.widget.rugby.comparator.OrdernumComparator;
import livescore.widget.rugby.comparator.StartTimeOrdernumComparator;
import livescore.widget.rugby.helper.DBHelper;
import livescore.widget.rugby.helper.DebugHelper;
import livescore.widget.rugby.helper.GoogleAnalyticsHelper;
import livescore.widget.rugby.helper.MatchHelper;
import livescore.widget.rugby.helper.NetworkHelper;
import livescore.widget.rugby.helper.ResourceHelper;
import livescore.widget.rugby.helper.WidgetHelper;
import livescore.widget.rugby.model.Event;
import livescore.widget.rugby.model.Match;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The running instance is kept in the static mService so callers can reach it through
 * getScoreService; the timing state read by the getters is partly static, so it is shared across
 * service instances.
 */
public class ScoreService extends Service {
	
	/* Service */
	
	//default time between http calls when no match is about to start, values are in minutes
	private static final int mDefaultUpdateMinutes = 30;
	
	/**
	 * Display label written only after a feed has been parsed without an exception.
	 */
	private static String mLastUpdated;
	/**
	 * Null until the first completed import; UpdateTimeExceeded treats null as due, so the first
	 * loop pass always imports.
	 */
	private static Date mLastUpdatedDate = null;
	
	/**
	 * Stamped at the start of every loop pass; RunTimeExceeded compares it against the current
	 * time to spot a thread that has stopped looping.
	 */
	private static Date mLastThreadRunDate = null;
	
	/**
	 * Grace period added to mUpdateMinutes before a thread counts as stalled.
	 */
	private static final int mRunTimeExceededMinutes = 2;				
	
	/**
	 * Set in onCreate and onStart, cleared by resetScoreService.
	 */
	private static ScoreService mService = null;
	
	/**
	 * The current polling thread; the loop checks its own identity against this field, so a thread
	 * that has been replaced exits.
	 */
	private Thread mImportThread;
	
	private static String mCreated;

	private static String mLastUpdatedStart;
	
	/**
	 * Loop flag, cleared on unbind, on destroy and before a replacement thread starts; the new
	 * thread sets it again itself.
	 */
	private boolean mRun;
	
	/**
	 * Set when a match is added or replaced, or when the index table is rebuilt; read-and-clear
	 * through getIsDataChanged.
	 */
	private boolean mIsDataChanged = false;

	/**
	 * Set when matches are removed or re-sorted; read-and-clear through getHasMatchListChanged.
	 */
	private boolean mHasMatchListChanged = false;
	
	/**
	 * Becomes true after the first completed import and is never reset here.
	 */
	private boolean mHasMadeInternetConnection = false;
	
	//number of milliseconds the import thread sleeps between runs
	private static final int mSleepMilliSecondsValue = 60000;				//60000 = 1 minute
	/**
	 * Minutes between imports, taken from the last completed import; ForceRefresh sets it to 0 so
	 * the next due check passes at once.
	 */
	private int mUpdateMinutes;
	
	//number of milliseconds to wait before checking the import thread again on refresh
	private static final int mResetThreadSleepMilliSecondsValue = 100;
	
	/**
	 * One day, so the team list is re-imported at most once per day.
	 */
	private static final int mNewTeamsUpdateMinutes = 24 * 60;
	
	/**
	 * Negative so that adding it to the current time moves back 15 hours; a finished match whose
	 * finish time is earlier than that is dropped.
	 */
	private static final int mRemoveFinishedMatchAfter = -15; // number of hours to remove the finished match after finished
	
	/* Point values */
	
	private static final int mPenaltyLeague = 2;
	/**
	 * League values are used when the tournament type contains "Rugby League", and are added up
	 * into the running score of the event rows.
	 */
	private static final int mTryLeague = 4;
	private static final int mConversionLeague = 2;
	private static final int mDropGoalLeague = 1;
	
	/**
	 * Union values are used for every other tournament type.
	 */
	private static final int mPenaltyUnion = 3;
	private static final int mTryUnion = 5;
	private static final int mConversionUnion = 2;
	private static final int mDropGoalUnion = 3;
	
	/**
	 * Binding also (re)starts the import thread through onInit.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		
		DebugHelper.AddEvent("Service onBind");
		
		onInit();
		
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		DebugHelper.AddEvent("Service onUnbind");
		
		// The loop ends after its current sleep or import; returning false means no onRebind call
		// for later binds.
		mRun = false;
		
		return false;
	}
	
	@Override
	public void onCreate() {
		
		// Makes the instance reachable before any start request is handled.
		mService = this;
		
		DebugHelper.AddEvent("Service onCreate");
	}
	
	/**
	 * Every start request replaces any running import thread through onInit.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		
		mService = this;
		
		DebugHelper.AddEvent("Service onStart");
		
		onInit();
	}
	
	@Override
	public void onDestroy() {
		
		mRun = false;
		
		// An exception while stopping the thread is logged so that the matches are still saved
		// below.
		if (mImportThread != null) {
			
			try {
				
				mImportThread.stop();
			}
			catch (Exception e) {
				
				DebugHelper.AddException(e, "D");
			}
		}
		
		// Writes the in-memory match list out so it persists after the service ends.
		MatchHelper.SaveMatches();
		
		DebugHelper.AddEvent("Service onDestroy");
	}
	
	/**
	 * Called from both onBind and onStart, so binding to a started service starts a fresh thread
	 * again.
	 */
	private void onInit() {
		
		mCreated = "Created = " + ResourceHelper.CurrentTime();
		
		DebugHelper.AddEvent("Service Created");
		
		StartImportThread();
	}
	
	// service binder
	
	public static ScoreService getScoreService() {
		
		// startService runs asynchronously, so when mService was null this call may still return
		// null; onCreate sets the instance later.
		RestartServiceIfNull();
		
		return mService;
	}
	
	/**
	 * Requires mService to be non-null; it stops the service and clears the static reference.
	 */
	public static void resetScoreService() {
		
		mService.stopSelf();
		mService = null;
	}
	
	/**
	 * Gives bound clients in the same process direct access to this instance.
	 */
	public class ScoreBinder extends Binder {
		
		public ScoreService getService() {
			
			return ScoreService.this;
		}
	}
	
	private final IBinder mBinder = new ScoreBinder();
	
	//service getters
	
	public int getUpdateMinutes() {
		
		return mUpdateMinutes;
	}
	
	public String getCreated() {
		
		return mCreated;
	}
	
	public String getLastUpdated() {
		
		return mLastUpdated;
	}
		
	public String getLastUpdatedStart() {
		
		return mLastUpdatedStart;
	}

	public Date getLastUpdatedDate() {
		
		return mLastUpdatedDate;
	}
	
	public Date getLastThreadRunDate() {
		
		return mLastThreadRunDate;
	}
	
	public boolean getRun() {
		
		return mRun;
	}
		
	public boolean getHasMadeInternetConnection() {
		
		return mHasMadeInternetConnection;
	}
	
	public boolean getImportThreadIsRunning() {
		
		// Requires StartImportThread to have run, because mImportThread is null before that.
		return mImportThread.isAlive();
	}
	
	public boolean getIsDataChanged() {
		
		// Read-and-clear: after a change, the first call returns true and the following calls
		// return false until the import thread sets the flag again.
		if (mIsDataChanged) {
			mIsDataChanged = false;
			return true;
		}
		
		return mIsDataChanged;
	}
		
	public boolean getHasMatchListChanged() {
	
		// Same read-and-clear pattern as getIsDataChanged, for additions to or removals from the
		// list.
		if (mHasMatchListChanged) {
			mHasMatchListChanged = false;
			return true;
		}
		
		return false;
	}
		
	//service public methods
	
	public void Refresh() {
	
		// Does nothing until the update interval has passed since the last completed import.
		if (UpdateTimeExceeded())
			Refresh(false);
	}
	
	public void ForceRefresh() {
		
		// Ignores the interval and triggers an import straight away.
		Refresh(true);
	}
	
	public void ForceSortMatches() {
		
		// Re-sorts by the current sort preference; SortMatches also rebuilds the index table.
		SortMatches();
	}
	
	private static void CreateService() {
		
        // Uses the application context, so the call works from any caller; the service sets
        // mService in onCreate and onStart.
        Intent intent = new Intent(ResourceHelper.getAppContext(), ScoreService.class);
        ResourceHelper.getAppContext().startService(intent);
        
        DebugHelper.AddEvent("Service CreateService");
	}
	
	public static void RestartServiceIfNull() {
		
		// Only starts the service when no instance has registered itself yet.
		if (mService == null)
			CreateService();
	}

	// service private methods

	private void Refresh(boolean booForceRefresh) {
		
		//if the thread has stopped or no longer is running
		if (mImportThread == null || !mImportThread.isAlive()) {
			
			// A thread that has ended or was never created is replaced before it is woken.
			StartImportThread();
			
			DebugHelper.AddEvent("Refresh 1");
		}
		
		// The interrupt ends the thread's one-minute sleep, and the loop then checks
		// UpdateTimeExceeded again; with mUpdateMinutes at 0, last update plus 0 minutes is
		// already past, so ImportScores runs.
		if (mImportThread != null) {
		
			//if we have a thread set the update minutes to 0 so it does the http call straight away
			if (booForceRefresh)
				mUpdateMinutes = 0;
			
			//unsleep the thread
			mImportThread.interrupt();
		}
		
		// check if the thread is running longer than the sleep value
		if (RunTimeExceeded()) {
			
			// When the last loop pass began more than mUpdateMinutes + 2 minutes ago (with 30,
			// more than 32 minutes), the thread is taken as stuck; the 100 ms wait lets a thread
			// that was only sleeping stamp a new run date before the check repeats.
			try {
				
				Thread.sleep(mResetThreadSleepMilliSecondsValue);
				
				// This sleep blocks the calling thread for mResetThreadSleepMilliSecondsValue.
				if (RunTimeExceeded()) {
					
					StartImportThread();
					
					DebugHelper.AddEvent("Refresh 2");
				}
			}
			catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Example: last updated at 10:00 with mUpdateMinutes 5 gives 10:05, and a refresh is due only
	 * strictly after that instant; with no completed import yet it is always due.
	 */
	private boolean UpdateTimeExceeded() {
		
		//if the lastupdated has a date 
		if (mLastUpdatedDate != null) {
			
			//setup a calendar
			Calendar cal = Calendar.getInstance();			
			cal.setTime(mLastUpdatedDate);
			
			//make the lastupdated + updateminutes
			cal.add(Calendar.MINUTE, mUpdateMinutes);
			
			//is the lastupdated + the new calendar time less than the current time
			//if it is that means its time for the a refresh
			return cal.getTime().getTime() < new Date().getTime();
		}
		
		return true;
		
	}
	
	/**
	 * Returns false until the thread has run once, so a thread that never started is handled by
	 * the isAlive check in Refresh instead.
	 */
	private boolean RunTimeExceeded() {
		
		if (mLastThreadRunDate != null) {
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(mLastThreadRunDate);
			cal.add(Calendar.MINUTE, mUpdateMinutes + mRunTimeExceededMinutes);
			
			return cal.getTime().getTime() < new Date().getTime();
		}
		
		return false;
	}
	
	/**
	 * True once a full day has passed since the stored millisecond timestamp.
	 */
	private boolean NewTeamsTimeExceeded(long teamsImportedMilliSeconds) {
		
		Calendar cal = Calendar.getInstance();			
		cal.setTime(new Date(teamsImportedMilliSeconds));		
		cal.add(Calendar.MINUTE, mNewTeamsUpdateMinutes);
		
		return cal.getTime().getTime() < new Date().getTime();
	}
	
	/**
	 * Removes every finished match at once and returns how many were removed.
	 */
	public int RemoveFinishedMatches() {
		
		boolean booRemovedMatch = false;
		int intCount = 0;
		
		// Walks backwards so that removing an entry does not shift the entries still to be
		// visited.
		for (int i = MatchHelper.Matches().size()-1; i>=0; i--) {
	    	
			if (MatchHelper.Matches().get(i).getProgress() == Match.Progress.Finished) {
				
				// The removed key is recorded, with the table's current size as its value, so that
				// ImportScores skips this match in later feeds.
				if (!MatchHelper.RemovedFinishedMatchesHashtable().containsKey(MatchHelper.Matches().get(i).getKey()))
					MatchHelper.RemovedFinishedMatchesHashtable().put(MatchHelper.Matches().get(i).getKey(), MatchHelper.RemovedFinishedMatchesHashtable().size());
				
				MatchHelper.Matches().remove(i);
				mHasMatchListChanged = true;
				booRemovedMatch = true;
				intCount++;
			}
		}
		
		if (booRemovedMatch) {
			
			// Removal shifts list positions, so the key-to-index table and the ordernums must be
			// rebuilt before any lookup.
			ResetMatchesHashtable();
			
			MatchHelper.SaveMatches();
		}
		
		return intCount;
	}
	
	@SuppressLint("DefaultLocale")
	private void ImportScores() {
		
		// Written before the import starts, so comparing it with mLastUpdated shows whether the
		// last attempt completed.
		mLastUpdatedStart = "Updated start " + ResourceHelper.CurrentTime();
		
		DebugHelper.AddEvent("Service ImportScores Start");
		
		try {
			
			//if we are online
			if (NetworkHelper.IsOnline()) {
				
				//setup a local hashtable of teamkeys to decide if we should import the match or not
				Hashtable<String, Boolean> teamHashtable = new Hashtable<String, Boolean>();
				// The first cursor column holds team ids; a match is imported when either of its
				// teams is among them. With no selected teams, nothing is imported and the removal
				// loop drops every existing match.
				Cursor selectedTeamsCursor = DBHelper.getDB().getTeamsSelected();
				selectedTeamsCursor.moveToFirst();
				
				while (!selectedTeamsCursor.isAfterLast()) {
					
					teamHashtable.put(selectedTeamsCursor.getString(0), true);
					selectedTeamsCursor.moveToNext();
				}
				selectedTeamsCursor.close();
				
				/* Users preferences */
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext());
				
				// The interval preference is stored as a string; a non-numeric value throws and
				// ends this import through the outer catch.
				int intUserSelectedUpdate = Integer.parseInt(prefs.getString("pref_widget_updateinterval", "1"));
				
				/* Setup variables used during all the matches in the loop*/
				
				int intMatchesUpdateMinutes = mDefaultUpdateMinutes;
								
				Calendar now = Calendar.getInstance();
				// One GMT calendar is reused for every match, so the feed's date and time are read
				// as GMT.
				Calendar matchGMTCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

				// Two hours ago; used as the start-time sort value for matches that are already
				// finished when first seen.
				Calendar finishedCalendar = Calendar.getInstance();
				finishedCalendar.add(Calendar.HOUR, -2);	
				
				boolean booRemovedMatch = false;
				
				/* Setup flags */
				boolean booErrorInHtml = false;
				boolean booAddedMatch = false;
				
				GoogleAnalyticsHelper.TrackRequestEvent(ResourceHelper.getAppContext(), GoogleAnalyticsHelper.SCORESERVICE, "List");
			
				//get the xml from the internet
				
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					// A network or parse failure throws to the outer catch, leaving
					// mLastUpdatedDate and mUpdateMinutes unchanged, so the next loop pass a
					// minute later tries again.
					Document doc = db.parse(ResourceHelper.getDomain() + ResourceHelper.getStringResource(R.string.relativepath));
					doc.getDocumentElement().normalize();
					// All match elements, in document order, across every tournament.
					NodeList nodeList = doc.getElementsByTagName("match");

					//itterate through all the matches
					for (int i = 0; i < nodeList.getLength(); i++) {

						// The match
						Element element = (Element) nodeList.item(i);
						// A match element without these children or attributes throws, and that
						// ends the whole import through the outer catch.
						Node localteam  = element.getElementsByTagName("localteam").item(0);
						Node awayteam   = element.getElementsByTagName("awayteam").item(0);
						String homeid   = localteam.getAttributes().getNamedItem("id").getNodeValue();
						String awayid   = awayteam.getAttributes().getNamedItem("id").getNodeValue();
						if(teamHashtable.containsKey(homeid) || teamHashtable.containsKey(awayid)) {
						// The match
                        Match match = new Match();
						match.setHomeID(homeid);
						match.setAwayID(awayid);


						//get scoring points for match
						Node tournament = element.getParentNode();
						// The match's parent element is its tournament, and the tournament's type
						// decides the point values.
						String type     = tournament.getAttributes().getNamedItem("type").getNodeValue();
						int matchPenalty,matchTry,matchConversion,matchDropGoal;
						// Any type containing the phrase counts as league; every other type uses
						// union values.
						if (type.indexOf("Rugby League") > -1) {
							matchPenalty = mPenaltyLeague;
							matchTry = mTryLeague;
							matchConversion = mConversionLeague;
							matchDropGoal = mDropGoalLeague;
						} else {
							matchPenalty = mPenaltyUnion;
							matchTry = mTryUnion;
							matchConversion = mConversionUnion;
							matchDropGoal = mDropGoalUnion;
						}

						// if the match is not in the removed matches hashtable
						if(!MatchHelper.RemovedFinishedMatchesHashtable().containsKey(match.getKey())) {

							// Reached only when the match key is not in the removed table, so a
							// match dropped earlier is never re-added from later feeds.
							match.setHomeTeam( localteam.getAttributes().getNamedItem("name").getNodeValue());
							match.setAwayTeam(awayteam.getAttributes().getNamedItem("name").getNodeValue());
							match.setHomeScore(localteam.getAttributes().getNamedItem("totalscore").getNodeValue());
							match.setAwayScore(awayteam.getAttributes().getNamedItem("totalscore").getNodeValue());

							// An empty total score is shown as "?".
							if (match.getHomeScore().equals("")) match.setHomeScore("?");
							if (match.getAwayScore().equals("")) match.setAwayScore("?");

							// get the start date and time
                            String sdate = element.getAttributes().getNamedItem("date").getNodeValue();
                            String stime = element.getAttributes().getNamedItem("time").getNodeValue();

							String status = element.getAttributes().getNamedItem("status").getNodeValue();
							String[] date;
							String[] time;
							// Only matches not yet started have their date (day.month.year) and
							// time (hour:minute) split and parsed.
							if (status.equals("Not Started")) { //hasn't started yet
								match.setProgress(Match.Progress.NotStarted);
								date = sdate.split("\\.");
								time = stime.split(":");

								// Month is reduced by one because Calendar months start at 0.
								matchGMTCalendar.set(Integer.valueOf(date[2]), Integer.valueOf(date[1])-1, Integer.valueOf(date[0]), Integer.valueOf(time[0]), Integer.valueOf(time[1]), 0);
								// Integer division truncates, so a kickoff 90.5 minutes away gives
								// 90 and a kickoff already past gives a negative value. Only
								// positive values below the current interval lower it: starting
								// from 30, a kickoff in 12 minutes sets 12, so the next import
								// runs at kickoff.
								match.setMinutesToKickOff((int)((matchGMTCalendar.getTime().getTime() - now.getTime().getTime()) / 60000));

								//if the minutes to kickoff is less than the update minutes and it is a future match
								if (intMatchesUpdateMinutes > match.getMinutesToKickOff() && match.getMinutesToKickOff() > 0)
									intMatchesUpdateMinutes = match.getMinutesToKickOff();

								// The status becomes the kickoff time, read through Date in the
								// device's default time zone and padded to five characters: 9 and
								// 5 give "5", then "05", then "9:05", then "09:05".
								if (match.getStatus() == null) {

									//crude extra zero logic
									String strMatchMinutes = "" + matchGMTCalendar.getTime().getMinutes();
									if (strMatchMinutes.length() == 1) strMatchMinutes = "0" + strMatchMinutes;
									strMatchMinutes = matchGMTCalendar.getTime().getHours() + ":" + strMatchMinutes;
									if (strMatchMinutes.length() == 4) strMatchMinutes = "0" + strMatchMinutes;

									match.setStatus(strMatchMinutes);
								}

							}
							else if (status.equals("Finished") || status.equals("After Extra Time") || status.equals("Postponed")) { // if match has finished or postponed
								// Finished, after extra time and postponed all count as Finished
								// and get short status labels.
								match.setProgress(Match.Progress.Finished);

								if (status.equals("After Extra Time")) {
									match.setStatus("AET");
								} else if (status.equals("Postponed")) {
									match.setStatus("Postp.");
								} else {
									match.setStatus("FT");
								}
							}
							else { // if the match is on now
								// Every other status counts as in progress. Known period names are
								// shortened and the rest pass through unchanged. The user's
								// interval then replaces any kickoff-based value found so far.
								match.setProgress(Match.Progress.Started);
								if (status.equals("1st Half"))
									match.setStatus("1st");
								else if (status.equals("2nd Half"))
									match.setStatus("2nd");
								else if (status.equals("Half Time"))
									match.setStatus("HT");
								else if (status.equals("Overtime"))
									match.setStatus("OT");
								else // other statuses
									match.setStatus(status);

								// a match is on, so use the user selected update interval
								intMatchesUpdateMinutes = intUserSelectedUpdate;
							}

							// New key: the index stored is the current size, which is the position
							// add() uses; with three matches it gets index 3 and ordernum 4.
							if (!MatchHelper.MatchesHashtable().containsKey(match.getKey())) {

								match.setOrdernum(MatchHelper.Matches().size() + 1);

								MatchHelper.MatchesHashtable().put(match.getKey(), MatchHelper.Matches().size());
								MatchHelper.Matches().add(match);
								booAddedMatch = true;
								mIsDataChanged = true;
							}
							else {

								// Replacement happens only when the data keys differ; view id,
								// events, finish time and both ordering values carry over from the
								// old entry so display and sort position stay the same.
								Match existingMatch = MatchHelper.Matches().get(MatchHelper.MatchesHashtable().get(match.getKey()));

								if (!existingMatch.getDataKey().equalsIgnoreCase(match.getDataKey())) { // match has changed

									// copy the unique data from previous match
									match.setViewId(existingMatch.getViewId());
									match.setEvents(existingMatch.getEvents());
									match.setFinishTime(existingMatch.getFinishTime());
									match.setOrdernum(existingMatch.getOrdernum());
									match.setStartTimeOrdernum(existingMatch.getStartTimeOrdernum());

									MatchHelper.Matches().set(MatchHelper.MatchesHashtable().get(match.getKey()), match);

									mIsDataChanged = true;
								}
							}

							// add match finish time
							if (match.getProgress() == Match.Progress.Finished) {
								// Stamped the first time the match is seen finished; the removal
								// loop below drops it 15 hours later.
								if (match.getFinishTime() == null) {
									match.setFinishTime(new Date());
								}
							}

							// add match start time ordernum
							if (match.getStartTimeOrdernum() == null) {
								// The value used by StartTimeOrdernumComparator: kickoff time for
								// upcoming matches, now for live ones, and two hours ago for
								// finished ones.
								switch (match.getProgress()) {
									case NotStarted:
										Calendar matchStartCal = Calendar.getInstance();
										matchStartCal.add(Calendar.MINUTE, match.getMinutesToKickOff());
										match.setStartTimeOrdernum(matchStartCal.getTime());
										break;
									case Started:
										match.setStartTimeOrdernum(now.getTime());
										break;
									case Finished:
										match.setStartTimeOrdernum(finishedCalendar.getTime());
										break;
								}

							}

							// add events
							Node eventsNode = element.getElementsByTagName("events").item(0);
							// Rows in the events list are reused by position and appended when the
							// list is too short. Each period with a score gets a header row,
							// followed by one row per scoring event with the running score.
							// Example (union): home try, away penalty, home conversion gives 5 -
							// 0, 5 - 3, 7 - 3.
							int eventScoreHome = 0;
							int eventScoreAway = 0;
							int count = 0;
							int periodCount = 0;
							for (int t = 0; t < eventsNode.getChildNodes().getLength(); t++){
								Node periodNode = eventsNode.getChildNodes().item(t);
								// "#text" nodes are the whitespace between elements and are
								// skipped.
								if (!periodNode.getNodeName().equals("#text")) {
									String periodScore = periodNode.getAttributes().getNamedItem("score").getNodeValue();
									if (!periodScore.equals("")) {
										// count indexes the next row to write; a new Event is
										// appended when count reaches the end of the list.
										if (count > match.getEvents().size()-1) {
											match.getEvents().add(new Event());
										}
										String period;
										// Labels follow the period element's position, because
										// periodCount also advances for periods with an empty
										// score.
										switch (periodCount) {
											case 0: period = "1st"; break;
											case 1: period = "2nd"; break;
											default: period = "OT";
										}
										match.getEvents().get(count).setTime(period);
										match.getEvents().get(count).setScore(periodScore);
										match.getEvents().get(count).setHomeEventType(Event.EventType.None);
										match.getEvents().get(count).setHomeName("");
										match.getEvents().get(count).setAwayEventType(Event.EventType.None);
										match.getEvents().get(count).setAwayName("");
										boolean isHomeTeam;
										for (int count2 = 0; count2 < periodNode.getChildNodes().getLength(); count2++){
											Node eventNode = periodNode.getChildNodes().item(count2);
											if (!eventNode.getNodeName().equals("#text")) {
												// Moves past the header row, or the previous event
												// row, before writing this event.
												count++;
												if (count > match.getEvents().size() - 1) {
													match.getEvents().add(new Event());
												}
												String eventType = eventNode.getAttributes().getNamedItem("type").getNodeValue();
												String eventPlayer = eventNode.getAttributes().getNamedItem("player").getNodeValue();
												String team = eventNode.getAttributes().getNamedItem("team").getNodeValue();
												// Each row shows one team's event, and the other
												// side is blanked because the row may hold old data.
												if (team.equals("localteam")) {
													isHomeTeam = true;
													match.getEvents().get(count).setHomeName(eventPlayer);
													match.getEvents().get(count).setAwayEventType(Event.EventType.None);
													match.getEvents().get(count).setAwayName("");
												} else {
													isHomeTeam = false;
													match.getEvents().get(count).setAwayName(eventPlayer);
													match.getEvents().get(count).setHomeEventType(Event.EventType.None);
													match.getEvents().get(count).setHomeName("");
												}
												//set score and type depending on event
												if (eventType.equals("penalty")) {
													// An event type other than the four checked adds no
													// points and keeps type None, but still gets a time
													// and the running score.
													if (isHomeTeam) {
														eventScoreHome += matchPenalty;
														match.getEvents().get(count).setHomeEventType(Event.EventType.Penalty);
													} else {
														eventScoreAway += matchPenalty;
														match.getEvents().get(count).setAwayEventType(Event.EventType.Penalty);
													}
												} else if (eventType.equals("try")) {
													if (isHomeTeam) {
														eventScoreHome += matchTry;
														match.getEvents().get(count).setHomeEventType(Event.EventType.Try);
													} else {
														eventScoreAway += matchTry;
														match.getEvents().get(count).setAwayEventType(Event.EventType.Try);
													}
												} else if (eventType.equals("conversion")) {
													if (isHomeTeam) {
														eventScoreHome += matchConversion;
														match.getEvents().get(count).setHomeEventType(Event.EventType.Conversion);
													} else {
														eventScoreAway += matchConversion;
														match.getEvents().get(count).setAwayEventType(Event.EventType.Conversion);
													}
												} else if (eventType.equals("goal")) {
													if (isHomeTeam) {
														eventScoreHome += matchDropGoal;
														match.getEvents().get(count).setHomeEventType(Event.EventType.DropGoal);
													} else {
														eventScoreAway += matchDropGoal;
														match.getEvents().get(count).setAwayEventType(Event.EventType.DropGoal);
													}
												}
												// Minute of the event with an apostrophe, for
												// example "23'".
												match.getEvents().get(count).setTime(eventNode.getAttributes().getNamedItem("min").getNodeValue() + "'");
												match.getEvents().get(count).setScore(eventScoreHome + " - " + eventScoreAway);

											}
										}
										// Moves past the period's last row so the next header goes
										// into a fresh row.
										count++;
									}
									// Counts every non-text period element, whether or not it has
									// a score.
									periodCount++;
								}
							}
						} // end of removed matches check
						} // end of users teams check
					} //end match loop

				// check the in memory matches for removal
				now.add(Calendar.HOUR, mRemoveFinishedMatchAfter);
				
				// now has just been moved back 15 hours, which is why this removal runs only after
				// the match loop has finished using it.
				for (int i = MatchHelper.Matches().size()-1; i>=0; i--) {
					
					// A match is removed when it finished more than 15 hours ago, or when neither
					// of its teams is still selected.
					if ((MatchHelper.Matches().get(i).getProgress() == Match.Progress.Finished && MatchHelper.Matches().get(i).getFinishTime() != null && MatchHelper.Matches().get(i).getFinishTime().getTime() < now.getTime().getTime()) || (!teamHashtable.containsKey(MatchHelper.Matches().get(i).getHomeID()) && !teamHashtable.containsKey(MatchHelper.Matches().get(i).getAwayID()))) {
						
						// Recorded like the removals in RemoveFinishedMatches, so the match is not
						// imported again.
						if (!MatchHelper.RemovedFinishedMatchesHashtable().containsKey(MatchHelper.Matches().get(i).getKey()))
							MatchHelper.RemovedFinishedMatchesHashtable().put(MatchHelper.Matches().get(i).getKey(), MatchHelper.RemovedFinishedMatchesHashtable().size());
						
						MatchHelper.Matches().remove(i);
						
						mHasMatchListChanged = true;
						booRemovedMatch = true;
					}
				}
				
				// Positions shifted, so the key-to-index table and ordernums are rebuilt.
				if (booRemovedMatch)
					ResetMatchesHashtable();
				
				//if all is okay at this point
				if (!booErrorInHtml) {

					//update the public varialbes
					mUpdateMinutes = intMatchesUpdateMinutes;
					// These timestamps drive UpdateTimeExceeded, and mUpdateMinutes takes the
					// interval chosen during this pass.
					mLastUpdatedDate = new Date();
					mLastUpdated = "Updated = " + ResourceHelper.CurrentTime();

					if (!mHasMadeInternetConnection)
						mHasMadeInternetConnection = true;

					// New matches go to the end, so a re-sort is needed only when one was added;
					// replacements keep their positions.
					if (booAddedMatch)
						SortMatches();

					DebugHelper.SetEvent("Service ImportScores Updated");

					//update all the widgets that are on the users home screens
					WidgetHelper.UpdateWidgets();

					//save the match data
                    MatchHelper.SaveMatches();

					//check if new teams need to be imported
					long teamsImportedMilliSeconds = prefs.getLong("NewTeamsTimeExceeded", 1);

					// A stored value of 1 means no team import has happened yet; otherwise it runs
					// once a day has passed.
					if (teamsImportedMilliSeconds == 1 || NewTeamsTimeExceeded(teamsImportedMilliSeconds)) {

						DebugHelper.AddEvent("NewTeamsTimeExceeded");

						Date startdate = new Date();

						TeamImport teamimport =  new TeamImport();
						boolean booTeamsImported = teamimport.Start();

						DebugHelper.AddEvent("NewTeamsTimeExceeded: " + (new Date().getTime() - startdate.getTime()));

						//update the NewTeamsTimeExceeded preference with the current time, once the import went through
						if (booTeamsImported) {
							// Written only when the team import reports success, so a failed
							// import is tried again on the next completed score import.
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.putLong("NewTeamsTimeExceeded", new Date().getTime());
							prefsEditor.commit();
						}
					}
				}
				else
					DebugHelper.AddEvent("Error in HTML");
			}
		}
		catch (Exception e) {
			// Any exception ends the rest of the import and is logged; the thread's loop keeps
			// running.
			DebugHelper.AddException(e, "IS");
		}
		
		DebugHelper.AddEvent("Service ImportScores End");
	}
	
	private void SortMatches() {
	
		// Sort preference "1" sorts by start time; any other number sorts by ordernum. A
		// non-numeric value throws.
		switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext()).getString("pref_widget_sort", "0"))) {
		
		case 1:
			
			Collections.sort(MatchHelper.Matches(), new StartTimeOrdernumComparator());
			
		    break;
		    
		default:
			
			Collections.sort(MatchHelper.Matches(), new OrdernumComparator());
			
		    break;
		}
		
		// Renumbers ordernums to the new positions, so after a start-time sort the ordernums
		// follow that order.
		ResetMatchesHashtable();
		
		mHasMatchListChanged = true;
	}
	
	/**
	 * Replaces the polling thread: clears the loop flag, interrupts and drops the old thread,
	 * waits 100 ms, then starts a new one.
	 */
	private void StartImportThread() {
		
		DebugHelper.AddEvent("Service StartImportThread Start");
		
		// Clearing the flag makes the old loop stop, though the new thread sets it true again once
		// it runs.
		if (mRun) {
			
			mRun = false;
		}
		
		// Dropping the reference makes the old thread's identity check fail, so it exits even if
		// mRun is true again.
		if (mImportThread != null) {
			
			mImportThread.interrupt();
			mImportThread = null;
			
			try {
				
				Thread.sleep(mResetThreadSleepMilliSecondsValue);
			}
			catch(InterruptedException ex) {
			}
		}
		
		// The loop runs every minute and imports only when no import has completed yet or the
		// interval has passed.
		mImportThread = new Thread(new Runnable() {
			
			public void run() {
				
				// Set inside the thread, so it overrides a clear made while the thread was
				// starting.
				mRun = true;
				
				// A thread that a newer one has replaced ends, even when the newer one has set mRun again.
				while (mRun && mImportThread == Thread.currentThread()) {
					
					try {
						
						// Stamped on every pass, including passes that do not import, so
						// RunTimeExceeded can tell a looping thread from a stuck one.
						mLastThreadRunDate = new Date();
						
						DebugHelper.SetEvent("Service ImportThread");
						
						//if this is the first time importing or it is time for a refresh
						if (mLastUpdatedDate == null || UpdateTimeExceeded())
							ImportScores();
						
						// Refresh interrupts this sleep so the loop checks the due time at once.
						Thread.sleep(mSleepMilliSecondsValue);
					}
					catch(InterruptedException ex) {
					}
					catch (Exception e) {
						
						// Other exceptions are logged and the loop carries on with its next pass.
						DebugHelper.AddException(e, "T");
					}
				}
			}
		});		
		
		mImportThread.start();
		
		DebugHelper.AddEvent("Service StartImportThread End");
	}
	
	/**
	 * Keeps MatchHelper's key-to-index table in step with list positions and keeps ordernum equal
	 * to position plus one.
	 */
	private void ResetMatchesHashtable() {
		
		MatchHelper.MatchesHashtable().clear();
		
		for (int i = 0; i < MatchHelper.Matches().size(); i++) {
			
			// Example: after index 1 of three matches is removed, the remaining two get indices 0
			// and 1 and ordernums 1 and 2.
			MatchHelper.Matches().get(i).setOrdernum(i + 1);
			
			MatchHelper.MatchesHashtable().put(MatchHelper.Matches().get(i).getKey(), i);
		}
		
		mIsDataChanged = true;
	}
}
