/*
 * Collects debug text and logs exceptions. getEvents returns each mLastEvent entry as a "key
 * value" line, then a blank line, then the text last passed to setEvents. AddException writes the
 * stack trace at error level, tagged "Livescore " plus the origin.
 */
package livescore.widget.rugby.helper;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DebugHelper {
	private static String mEvents = "";
	
	public static String getEvents() {
		String lastEvents = "";
		
		for(Map.Entry<String, String> entry : mLastEvent.entrySet()) {
			lastEvents += entry.getKey() + " " + entry.getValue() + "\n";
		}
		
		return lastEvents + "\n" + mEvents;
	}

	public static void setEvents(String events) {
		DebugHelper.mEvents = events;
	}

	private static HashMap<String,String> mLastEvent = new HashMap<String, String>();	
	
	public static void SetEvent(String e) {
	}
	
	public static void AddEvent(String e) {
	}

	public static void AddRequestEvent(String e) {
	}

	public static void AddException(Exception e, String origin) {
		Log.e("Livescore " + origin, Log.getStackTraceString(e));
	}

}
