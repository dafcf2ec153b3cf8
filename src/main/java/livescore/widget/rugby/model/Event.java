/*
 * Holds one serializable scoring moment within a match: its time, the score text, a home and an
 * away name, and the event type recorded for each side. The display-name methods append a
 * bracketed, localized label for the event type, fetched through ResourceHelper. getName uses the
 * home side unless its name is empty.
 */
package livescore.widget.rugby.model;

import java.io.Serializable;

import livescore.widget.rugby.R;
import livescore.widget.rugby.helper.ResourceHelper;

public class Event implements Serializable {
	private static final long serialVersionUID = -4364499034155899061L;
	private String mStrTime;
	private String mStrScore;
	private String mStrHomeName;
	private String mStrAwayName;
	private EventType mEnuHomeEventType;
	private EventType mEnuAwayEventType;
	/**
	 * Transient, so it is not serialized and reads back as 0 after deserialization.
	 */
	private transient int mIntViewId;

	/**
	 * Enum fields print their constant names and null fields print "null", so any change to
	 * content or view id yields a different key.
	 */
	public String getViewDataKey() {
		return mStrTime
				+ "|" + mStrScore
				+ "|" + mStrHomeName
				+ "|" + mStrAwayName
				+ "|" + mEnuHomeEventType
				+ "|" + mEnuAwayEventType
				+ "|" + mIntViewId;
	}

	public String getTime() {
		return mStrTime;
	}

	public void setTime(String strTime) {
		this.mStrTime = strTime;
	}

	public String getScore() {
		return mStrScore;
	}

	public void setScore(String strScore) {
		this.mStrScore = strScore;
	}

	public String getHomeName() {
		return mStrHomeName;
	}

	public void setHomeName(String strHomeName) {
		this.mStrHomeName = strHomeName;
	}

	public String getAwayName() {
		return mStrAwayName;
	}

	public void setAwayName(String strAwayName) {
		this.mStrAwayName = strAwayName;
	}

	public EventType getHomeEventType() {
		return mEnuHomeEventType;
	}

	public void setHomeEventType(EventType enuHomeEventType) {
		this.mEnuHomeEventType = enuHomeEventType;
	}

	public EventType getAwayEventType() {
		return mEnuAwayEventType;
	}

	public void setAwayEventType(EventType enuAwayEventType) {
		this.mEnuAwayEventType = enuAwayEventType;
	}

	public int getViewId() {
		return mIntViewId;
	}

	public void setViewId(int intViewId) {
		this.mIntViewId = intViewId;
	}

	public String getHomeDisplayName() {
		return mStrHomeName + getEventTypeText(mEnuHomeEventType);
	}

	public String getAwayDisplayName() {
		return mStrAwayName + getEventTypeText(mEnuAwayEventType);
	}

	/**
	 * The home name must be non-null. An empty home name switches to the away side.
	 */
	public String getName() {
		return !mStrHomeName.equals("") ? mStrHomeName + getEventTypeText(mEnuHomeEventType)
				: mStrAwayName + getEventTypeText(mEnuAwayEventType);
	}

	/**
	 * Switching on a null type throws NullPointerException. For example, None gives "" and Try
	 * gives " (" + the trygoal string + ")".
	 */
	public String getEventTypeText(EventType type) {
		String str = "";

		switch (type) {
		case None:
			str = "";
			break;
		case Try:
		case Penalty:
		case Conversion:
		case DropGoal:
			// The nested conditional picks the resource for the first three scoring types, and
			// DropGoal falls through to the last branch.
			str = " ("
					+ ResourceHelper.getStringResource(type == EventType.Try ? R.string.trygoal
							: type == EventType.Penalty ? R.string.penalty
									: type == EventType.Conversion ? R.string.conversion
											: R.string.dropgoal) + ")";
		}

		return str;
	}

	public enum EventType {
		None, Try, Penalty, Conversion, DropGoal
	}
}
