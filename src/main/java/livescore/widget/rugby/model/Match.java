/*
 * Holds the serializable state of one match: team ids, names and scores, status text, progress,
 * the event list, and the timestamps used to decide when to refresh it. getKey identifies a match
 * by its two team ids. getDataKey adds the displayed fields, so any change to them changes the
 * string. getViewDataKey further adds the transient view id. The two time checks near the end
 * compare stored dates with the current clock. UpdatedScoreAfterFullTime also flips persisted
 * flags, so it can return true at most twice for one match.
 */
package livescore.widget.rugby.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Match implements Serializable {
	private static final long serialVersionUID = 5220439236164315200L;
	/**
	 * Suffix added to a team's display name when its won-on-penalty flag is set.
	 */
	private static final String mStrWonOnPenalty = " *";
	/**
	 * Minutes allowed since the last events update before EventsUpdateTimeExceeded reports true.
	 */
	private static final int mIntEventsUpdateTimeExceededMinutes = 20;
	/**
	 * Delay after finish time before UpdatedScoreAfterFullTime grants its second update.
	 */
	private static final int mIntUpdateXMinutesAfterFinishTime = 30;

	private String mStrURL;
	private String mStrHomeID;
	private String mStrAwayID;
	private String mStrHomeTeam;
	private String mStrAwayTeam;
	private String mStrHomeScore;
	private String mStrAwayScore;
	private int mIntMinutesToKickOff;
	private boolean mBooHomeWonOnPenalty;
	private boolean mBooAwayWonOnPenalty;
	private String mStrStatus;
	private Progress mEnuProgress;
	private Date mDatEventsUpdateTime;
	private Date mDatFinishTime;
	private boolean mBooScoreChanged;
	private List<Event> mLstEvents;
	/**
	 * Transient, so it is reset to 0 on deserialization. It only contributes to getViewDataKey.
	 */
	private transient int mIntViewId;
	private int mIntOrdernum;
	private Date mDatStartTimeOrdernum;
	// flags so the match is updated only once after finish time and once
	// after finish time + X minutes
	private boolean mBooUpdatedAfterFinishTime;
	private boolean mBooUpdatedXMinutesAfterFinishTime;

	/**
	 * Starting with an empty list lets toStringEvents iterate without a null check unless
	 * setEvents later replaces it with null.
	 */
	public Match() {
		mLstEvents = new ArrayList<Event>();
	}

	/**
	 * Uses only the ids, e.g. "12|34", so score or status changes keep the same key.
	 */
	public String getKey() {
		return mStrHomeID + "|" + mStrAwayID;
	}

	/**
	 * Minutes to kick-off, progress, timestamps and events are left out, so changes to those alone
	 * do not alter this key.
	 */
	public String getDataKey() {
		return getKey() + "|"
				+ mStrStatus + "|"
				+ mStrHomeTeam + "|"
				+ mStrURL + "|"
				+ mStrHomeScore + "|"
				+ mStrAwayScore + "|"
				+ mStrAwayTeam + "|"
				+ mBooHomeWonOnPenalty + "|"
				+ mBooAwayWonOnPenalty;
	}

	public String getViewDataKey() {
		return getDataKey() + "|" + mIntViewId;
	}

	public String getScore() {
		return mStrHomeScore + " - " + mStrAwayScore;
	}

	public String getURL() {
		return mStrURL;
	}

	public void setURL(String strURL) {
		this.mStrURL = strURL;
	}

	public String getStatus() {
		return mStrStatus;
	}

	public void setStatus(String strStatus) {
		this.mStrStatus = strStatus;
	}

	public String getHomeID() {
		return mStrHomeID;
	}

	public void setHomeID(String strHomeID) {
		this.mStrHomeID = strHomeID;
	}

	public String getAwayID() {
		return mStrAwayID;
	}

	public void setAwayID(String strAwayID) {
		this.mStrAwayID = strAwayID;
	}

	public String getHomeTeam() {
		return mStrHomeTeam;
	}

	public String getHomeTeamDisplayName() {
		return mBooHomeWonOnPenalty ? mStrHomeTeam + mStrWonOnPenalty : mStrHomeTeam;
	}

	public void setHomeTeam(String strHomeTeam) {
		this.mStrHomeTeam = strHomeTeam;
	}

	public String getAwayTeam() {
		return mStrAwayTeam;
	}

	public String getAwayTeamDisplayName() {
		return mBooAwayWonOnPenalty ? mStrAwayTeam + mStrWonOnPenalty : mStrAwayTeam;
	}

	public void setAwayTeam(String strAwayTeam) {
		this.mStrAwayTeam = strAwayTeam;
	}

	public String getHomeScore() {
		return mStrHomeScore;
	}

	public void setHomeScore(String strHomeScore) {
		this.mStrHomeScore = strHomeScore;
	}

	public String getAwayScore() {
		return mStrAwayScore;
	}

	public void setAwayScore(String strAwayScore) {
		this.mStrAwayScore = strAwayScore;
	}

	public boolean getHomeWonOnPenalty() {
		return mBooHomeWonOnPenalty;
	}

	public void setHomeWonOnPenalty(boolean booHomeWonOnPenalty) {
		this.mBooHomeWonOnPenalty = booHomeWonOnPenalty;
	}

	public boolean getAwayWonOnPenalty() {
		return mBooAwayWonOnPenalty;
	}

	public void setAwayWonOnPenalty(boolean booAwayWonOnPenalty) {
		this.mBooAwayWonOnPenalty = booAwayWonOnPenalty;
	}

	public int getMinutesToKickOff() {
		return mIntMinutesToKickOff;
	}

	public void setMinutesToKickOff(int intMinutesToKickOff) {
		this.mIntMinutesToKickOff = intMinutesToKickOff;
	}

	public Progress getProgress() {
		return mEnuProgress;
	}

	public void setProgress(Progress enuProgress) {
		this.mEnuProgress = enuProgress;
	}

	public Date getEventsUpdateTime() {
		return mDatEventsUpdateTime;
	}

	public void setEventsUpdateTime(Date datEventsUpdateTime) {
		this.mDatEventsUpdateTime = datEventsUpdateTime;
	}

	public Date getFinishTime() {
		return mDatFinishTime;
	}

	public void setFinishTime(Date datFinishTime) {
		this.mDatFinishTime = datFinishTime;
	}

	public boolean getScoreChanged() {
		return mBooScoreChanged;
	}

	public void setScoreChanged(boolean booScoreChanged) {
		this.mBooScoreChanged = booScoreChanged;
	}

	public List<Event> getEvents() {
		return mLstEvents;
	}

	public void setEvents(List<Event> lstEvents) {
		this.mLstEvents = lstEvents;
	}

	public int getViewId() {
		return mIntViewId;
	}

	public void setViewId(int intViewId) {
		this.mIntViewId = intViewId;
	}

	public void setOrdernum(int intOrdernum) {
		this.mIntOrdernum = intOrdernum;
	}

	public int getOrdernum() {
		return mIntOrdernum;
	}

	public void setStartTimeOrdernum(Date datStartTimeOrdernum) {
		this.mDatStartTimeOrdernum = datStartTimeOrdernum;
	}

	public Date getStartTimeOrdernum() {
		return mDatStartTimeOrdernum;
	}

	/**
	 * When progress is Started the URL must be non-null. For example, with the last update at
	 * 14:00 the limit is 14:20, so a check at 14:21 returns true and one at exactly 14:20 returns
	 * false.
	 */
	public boolean EventsUpdateTimeExceeded() {
		if (mEnuProgress == Progress.Started && !mStrURL.equals("")
				&& mDatEventsUpdateTime != null) {
			// add 20 minutes
			Calendar cal = Calendar.getInstance();
			cal.setTime(mDatEventsUpdateTime);
			cal.add(Calendar.MINUTE, mIntEventsUpdateTimeExceededMinutes);

			// true if actual time is after events update time + 20 minutes
			if (cal.getTime().getTime() < new Date().getTime()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The first call after progress becomes Finished returns true at once. Later calls need a
	 * non-null finish time. The flags are serialized, so the two one-shot updates survive being
	 * saved and restored.
	 */
	public boolean UpdatedScoreAfterFullTime() {
		if (mEnuProgress == Progress.Finished) {
			if (!mBooUpdatedAfterFinishTime) {
				mBooUpdatedAfterFinishTime = true;
				return true;
			}

			if (!mBooUpdatedXMinutesAfterFinishTime) {
				// add X minutes
				Calendar cal = Calendar.getInstance();
				cal.setTime(mDatFinishTime);
				cal.add(Calendar.MINUTE, mIntUpdateXMinutesAfterFinishTime);
				// For example, with a finish at 16:00, a call at 16:31 sets the flag and returns
				// true. Every later call returns false.
				if (cal.getTime().getTime() < new Date().getTime()) {
					mBooUpdatedXMinutesAfterFinishTime = true;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Emits one line per event that has at least one non-None side, formatted as time, score, then
	 * each scoring side's display name, separated by two spaces. An empty list gives "".
	 */
	public String toStringEvents() {
		String strReturn = "";

		Iterator<Event> iter = mLstEvents.iterator();
		while (iter.hasNext()) {
			Event event = iter.next();

			if (event.getHomeEventType() != Event.EventType.None
					|| event.getAwayEventType() != Event.EventType.None) {
				strReturn += event.getTime() + "  " + event.getScore();
				if (event.getHomeEventType() != Event.EventType.None) {
					strReturn += "  " + event.getHomeDisplayName();
				}
				if (event.getAwayEventType() != Event.EventType.None) {
					strReturn += "  " + event.getAwayDisplayName();
				}
				strReturn += "\n";
			}
		}

		return strReturn;
	}

	@Override
	public String toString() {
		// Progress must be set before calling, or this throws NullPointerException.
		return getDataKey() + "|" + mIntMinutesToKickOff + "|" + mEnuProgress.toString();
	}

	public enum Progress {
		NotStarted, Started, Finished
	}
}
