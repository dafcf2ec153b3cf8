/*
 * Sends Google Analytics events through EasyTracker. Every public method funnels into the
 * five-argument TrackEvent, which builds one event from category, action, label and value and
 * sends it. The shorter overloads default the label to an empty string and the value to 0. The
 * named helpers fix the category and action from the constants. A null context makes any call do
 * nothing.
 */
package livescore.widget.rugby.helper;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class GoogleAnalyticsHelper {

	public static final String STATISTIC = "Statistic";
	public static final String NEW_INSTALL = "New install";
	public static final String IMPORT = "Import";
	public static final String REFRESH = "Refresh";
	public static final String COUNT = "Count";
	public static final String REQUEST = "Request";
	public static final String SCORESERVICE = "ScoreService";

	public static void TrackEvent(Context context, String category, String action, String label, long value)
	{
		if (context != null)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(context);
			easyTracker.send(MapBuilder
					.createEvent(category,		    // Event category (required)
							     action,                    // Event action (required)
							     label,     // Event label
							     value)                   // Event value
							     .build());
		}
	}
	
	public static void TrackEvent(Context context, String category, String action, String label)
	{
		TrackEvent(context, category, action, label, 0);
	}
	
	public static void TrackEvent(Context context, String category, String action)
	{
		TrackEvent(context, category, action, "", 0);
	}

	/**
	 * All statistic events use category "Statistic" and carry the caller's label.
	 */
	public static void TrackStatisticNewInstallEvent(Context context, String label)
	{
		TrackEvent(context, STATISTIC, NEW_INSTALL, label);
	}

	public static void TrackStatisticImportEvent(Context context, String label)
	{
		TrackEvent(context, STATISTIC, IMPORT, label);
	}

	public static void TrackStatisticRefreshEvent(Context context, String label)
	{
		TrackEvent(context, STATISTIC, REFRESH, label);
	}

	/**
	 * MatchHelper uses this to report counts, for example label "Teams" with the number of
	 * selected teams as the value.
	 */
	public static void TrackStatisticAppCountEvent(Context context, String label, long value)
	{
		TrackEvent(context, STATISTIC, COUNT, label, value);
	}
	
	/**
	 * Category is REQUEST. URLReaderHelper passes its own action and label here once for each page
	 * fetch.
	 */
	public static void TrackRequestEvent(Context context, String action, String label)
	{
		TrackEvent(context, REQUEST, action, label);
	}
}
