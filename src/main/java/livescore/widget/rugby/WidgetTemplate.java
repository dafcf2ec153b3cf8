/*
 * Base class for home-screen widgets that show the loaded match list one page at a time. All of
 * them draw into one RemoteViews object held by WidgetHelper, and page state is keyed by the
 * string of getWidgetClass(). onUpdate and onReceive make sure matches are loaded and the score
 * service exists, then rebuild through SetWidgetLayout. That method always replaces the shared
 * views first, then fills the container, wires the buttons, sets arrow visibility and pushes the
 * result to AppWidgetManager. Taps on buttons and match rows come back as broadcasts to onReceive.
 */
package livescore.widget.rugby;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import livescore.widget.rugby.dataimport.ScoreService;
import livescore.widget.rugby.helper.DebugHelper;
import livescore.widget.rugby.helper.GoogleAnalyticsHelper;
import livescore.widget.rugby.helper.MatchHelper;
import livescore.widget.rugby.helper.ResourceHelper;
import livescore.widget.rugby.helper.WidgetHelper;
import livescore.widget.rugby.model.Match;

/**
 * Subclasses supply only the layout, the class key used for WidgetHelper lookups, and the number
 * of match rows per page.
 */
public abstract class WidgetTemplate extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		DebugHelper.SetEvent("Widget onUpdate Start");
		
		// Registration comes first because WidgetHelper finds the page index and component name by
		// this widget's class key.
		WidgetHelper.addWidget(this);
		// SetUpdateView must run before SetButtons, because it replaces the shared RemoteViews
		// that the click intents are attached to.
		SetUpdateView();
		SetButtons();

		// Tell the AppWidgetManager to perform an update on this widget
		WidgetHelper.getAppWidgetManager().updateAppWidget(WidgetHelper.getComponentNameWidget(getWidgetClass().toString()), WidgetHelper.getUpdateViews());
		
		// The first push shows working buttons over an empty container. Once matches are loaded
		// and the service is started, SetWidgetLayout fills in the rows.
		CheckIfServiceIsRunning();
		SetWidgetLayout();
		
		DebugHelper.SetEvent("Widget onUpdate End");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches standard widget broadcasts, such as updates, to onUpdate
		// before the custom actions below are handled.
		super.onReceive(context, intent);
		
		DebugHelper.SetEvent("Widget onReceive Start");

		CheckIfServiceIsRunning();
		
		// A broadcast can reach this provider before onUpdate has registered it in this process,
		// so it is registered here only when its key is missing.
		if (!WidgetHelper.getWidgets().containsKey(getWidgetClass().toString()))
			WidgetHelper.addWidget(this);
		
		if (intent != null) {
			try {
				if (intent.getAction().equals("PREVIOUS")) {
					PreviousPage();
				} else if (intent.getAction().equals("NEXT")) {
					NextPage();
				} else if (intent.getAction().equals("UPDATE")) {
					// Refresh runs only when a service instance exists; otherwise the tap does
					// nothing beyond the check above.
					if (ScoreService.getScoreService() != null) {
						GoogleAnalyticsHelper.TrackStatisticRefreshEvent(ResourceHelper.getAppContext(), "Widget");
						ScoreService.getScoreService().ForceRefresh();
						SetWidgetLayout();
					}
				} else if (intent.getAction().indexOf("¤") > -1) {
					String[] key = intent.getAction().split("¤");
					Match match = MatchHelper.GetMatch(key[0]);
					if (match != null) {
						String matchdetails = match.getHomeTeamDisplayName() + " " + match.getScore() + " " + match.getAwayTeamDisplayName();
						String events = match.toStringEvents();
						if (!events.equals(""))
							matchdetails += "\n\n" + events;
						Toast toast = Toast.makeText(context, matchdetails, Toast.LENGTH_SHORT);
						// This relies on the toast's view being a LinearLayout with the text as
						// its first child. Any other view throws, and the catch below only logs
						// it.
						LinearLayout layout = (LinearLayout) toast.getView();
				        TextView v = (TextView) layout.getChildAt(0);
				        v.setGravity(Gravity.LEFT);
						toast.show();
						// Example: a row drawn at "10 - 7" is tapped after the score became "13 -
						// 7". The widget is rebuilt so the row and its action string show the new
						// score.
						if (key.length > 1 && !key[1].equals(match.getScore()))
							SetWidgetLayout();
					}
				}
			} catch (Exception e) {
				DebugHelper.AddException(e, "Widget onReceive");
			}
		}
		
		DebugHelper.SetEvent("Widget onReceive End");
	}
	
	public void PreviousPage() {
		// The page index never goes below 0.
		if (WidgetHelper.getPageIndex(getWidgetClass().toString()) > 0) {
			WidgetHelper.setPageIndex(getWidgetClass().toString(), WidgetHelper.getPageIndex(getWidgetClass().toString()) - 1);
		}
		SetWidgetLayout();

	}

	public void NextPage() {
		// The division uses doubles so a partial last page counts. With 7 matches and 3 per
		// screen, 7/3 = 2.33, so pages 0 to 2 exist, and moving from 2 to 3 wraps back to 0.
		// Integer division would give 2 and skip page 2.
		WidgetHelper.setPageIndex(getWidgetClass().toString(), WidgetHelper.getPageIndex(getWidgetClass().toString()) + 1);
		if (WidgetHelper.getPageIndex(getWidgetClass().toString()) >= (double) MatchHelper.Matches().size() / getMatchesOnScreen())
			WidgetHelper.setPageIndex(getWidgetClass().toString(), 0);
		SetWidgetLayout();
	}
	
	/**
	 * Every call rebuilds the whole widget from a fresh RemoteViews. Exceptions are logged and the
	 * last pushed view stays on screen.
	 */
	public void SetWidgetLayout() {
		try {
			SetUpdateView();

			// pageindex may point to a higher index than exists in list
			if (WidgetHelper.getPageIndex(getWidgetClass().toString()) != 0 && WidgetHelper.getPageIndex(getWidgetClass().toString()) * getMatchesOnScreen() >= MatchHelper.Matches().size()) {
				// Example: page 2 with 3 per screen starts at index 6. If the list shrinks to 5
				// matches, 6 >= 5, so the page resets to 0.
				WidgetHelper.setPageIndex(getWidgetClass().toString(), 0);
			}

			// User preferences
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext());

			// Background
			WidgetHelper.getUpdateViews().setInt(R.id.widget_layout, "setBackgroundResource", WidgetHelper.getBackgroundResource());

			// Headline
			if (sharedPrefs.getBoolean("pref_widget_hideheadline", false)) {
				// Hiding the headline sets empty text; the view itself stays in the layout.
				WidgetHelper.getUpdateViews().setTextViewText(R.id.headline, "");
			} else {
				SpannableString content = new SpannableString(ResourceHelper.getStringResource(R.string.widget_headline)); // Underline headline
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				WidgetHelper.getUpdateViews().setTextViewText(R.id.headline, content);
				SetTextColor(sharedPrefs, WidgetHelper.getUpdateViews(), R.id.headline);
			}

			// Show match data
			if (MatchHelper.Matches().size() > 0) {
				
				// Populate widget with matches
				int count = 0;
				int countAdded = 0;
				Match m;
				for (Iterator<Match> iter = MatchHelper.Matches().iterator(); iter.hasNext();) {
					m = iter.next();
					// This selects indices from page*n up to, but not including, (page+1)*n. For
					// page 1 with n = 3, that is matches 3, 4 and 5.
					if (count >= WidgetHelper.getPageIndex(getWidgetClass().toString()) * getMatchesOnScreen() && count < (WidgetHelper.getPageIndex(getWidgetClass().toString()) + 1) * getMatchesOnScreen()) {

						// Match details
						RemoteViews match = new RemoteViews(ResourceHelper.getAppContext().getPackageName(), R.layout.widgetmatch);
						match.setTextViewText(R.id.Status, m.getStatus());
						match.setTextViewText(R.id.HomeTeam, m.getHomeTeamDisplayName());
						match.setTextViewText(R.id.Score, m.getScore());
						match.setTextViewText(R.id.AwayTeam, m.getAwayTeamDisplayName());
						
						// User preferences
						SetTextColor(sharedPrefs, match, R.id.Status);
						SetTextColor(sharedPrefs, match, R.id.HomeTeam);
						SetTextColor(sharedPrefs, match, R.id.Score);
						SetTextColor(sharedPrefs, match, R.id.AwayTeam);
						
						// Show toast when clicked on match
						Intent clickintent = new Intent(ResourceHelper.getAppContext(), getClass());
						// Every PendingIntent here uses request code 0, so the action string is
						// what keeps rows apart. Each key and score pair yields its own intent,
						// while the same pair reuses the existing one.
						clickintent.setAction(m.getKey() + "¤" + m.getScore());
						PendingIntent pendingIntentClick = PendingIntent.getBroadcast(ResourceHelper.getAppContext(), 0, clickintent, 0);
						match.setOnClickPendingIntent(R.id.widgetmatch, pendingIntentClick);

						// Add match
						WidgetHelper.getUpdateViews().addView(R.id.widget_container, match);
						countAdded++;
					}
					count++;
				}

				// Add empty lines
				for (int i = countAdded; i < getMatchesOnScreen(); i++) {
					RemoteViews match = new RemoteViews(ResourceHelper.getAppContext().getPackageName(), R.layout.widgetmatchempty);
					WidgetHelper.getUpdateViews().addView(R.id.widget_container, match);
				}
			} else {
				// Show message if no matches
				RemoteViews info = new RemoteViews(ResourceHelper.getAppContext().getPackageName(), R.layout.widgetinfo);
				String message = "";
				// If the message matches none of these cases, the info view shows empty text.
				switch (MatchHelper.getMessage()) {
					case NoMatches:
						message = ResourceHelper.getStringResource(R.string.nomatches);
						break;
					case NoTeamsSelected:
						message = ResourceHelper.getStringResource(R.string.noteamsselectedwidget);
						break;
					case ConnectingToMatchSchedule:
						message = ResourceHelper.getStringResource(R.string.connectingtomatchschedule) + " " + ResourceHelper.getStringResource(R.string.checkinternetconnection);
						break;
				}
				SpannableString content = new SpannableString(message);
				info.setTextViewText(R.id.info, content);
				SetTextColor(sharedPrefs, info, R.id.info);
				WidgetHelper.getUpdateViews().addView(R.id.widget_container, info);
			}

			// Button on click events
			SetButtons();

			// Show or hide prev / next button
			SetPreviousNextVisibility();

			// Update widget
			WidgetHelper.getAppWidgetManager().updateAppWidget(WidgetHelper.getComponentNameWidget(getWidgetClass().toString()), WidgetHelper.getUpdateViews());

		} catch (Exception e) {
			DebugHelper.AddException(e, "Widget SetWidgetLayout");
		}
	}

	private void SetPreviousNextVisibility() {
		// Show / hide button previous / next
		if (WidgetHelper.getPageIndex(getWidgetClass().toString()) == 0)
			WidgetHelper.getUpdateViews().setViewVisibility(R.id.previous, View.INVISIBLE);
		else {
			WidgetHelper.getUpdateViews().setViewVisibility(R.id.previous, View.VISIBLE);
		}
		// The next arrow hides on the last page. With 7 matches and n = 3, the limit is 1.33, so
		// it hides on page 2. With 6 matches the limit is 1, and with 0 matches it is -1, so page
		// 0 hides the arrow.
		if (WidgetHelper.getPageIndex(getWidgetClass().toString()) >= (double) MatchHelper.Matches().size() / getMatchesOnScreen() - 1)
			WidgetHelper.getUpdateViews().setViewVisibility(R.id.next, View.INVISIBLE);
		else {
			WidgetHelper.getUpdateViews().setViewVisibility(R.id.next, View.VISIBLE);
		}
	}
	
	private void SetUpdateView() {
		// Get the layout for the app widget
		WidgetHelper.setUpdateViews(new RemoteViews(ResourceHelper.getAppContext().getPackageName(), this.getLayoutID()));

		// Remove all view
		WidgetHelper.getUpdateViews().removeAllViews(R.id.widget_container);
	}
	
	private void SetButtons() {
		// The open_app view launches the ScoreBoard activity. The other three buttons send
		// broadcasts back to this provider class.
		Intent intent = new Intent(ResourceHelper.getAppContext(), ScoreBoard.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(ResourceHelper.getAppContext(), 0, intent, 0);
		
		WidgetHelper.getUpdateViews().setOnClickPendingIntent(R.id.open_app, pendingIntent);
		
		Intent previousIntent = new Intent(ResourceHelper.getAppContext(), this.getClass());
		previousIntent.setAction("PREVIOUS");
		PendingIntent previousPendingIntentClick = PendingIntent.getBroadcast(ResourceHelper.getAppContext(), 0, previousIntent, 0);
		WidgetHelper.getUpdateViews().setOnClickPendingIntent(R.id.previous, previousPendingIntentClick);

		Intent nextIntent = new Intent(ResourceHelper.getAppContext(), this.getClass());
		nextIntent.setAction("NEXT");
		PendingIntent nextPendingIntentClick = PendingIntent.getBroadcast(ResourceHelper.getAppContext(), 0, nextIntent, 0);
		WidgetHelper.getUpdateViews().setOnClickPendingIntent(R.id.next, nextPendingIntentClick);

		Intent updateIntent = new Intent(ResourceHelper.getAppContext(), this.getClass());
		updateIntent.setAction("UPDATE");
		PendingIntent updatePendingIntentClick = PendingIntent.getBroadcast(ResourceHelper.getAppContext(), 0, updateIntent, 0);
		WidgetHelper.getUpdateViews().setOnClickPendingIntent(R.id.update, updatePendingIntentClick);
	}
	
	private void CheckIfServiceIsRunning() {
		// When no service instance exists, matches are loaded from storage first so the layout has
		// data before the service restarts.
		if (ScoreService.getScoreService() == null) {
			MatchHelper.LoadMatches();
			ScoreService.RestartServiceIfNull();
		}		
	}
	
	private void SetTextColor(SharedPreferences sharedPrefs, RemoteViews view, int id) {
		// One colour from preferences applies to all widget text. If the user has set none,
		// ResourceHelper's default is used.
		view.setInt(id, "setTextColor", 
				sharedPrefs.getInt(
						"pref_widget_fontcolor", 
						ResourceHelper.DEFAULT_WIDGET_FONTCOLOR));
	}
	
	public abstract int getLayoutID();
	
	/**
	 * The toString() of this Class is the key for WidgetHelper's page index, component name and
	 * widget map.
	 */
	public abstract Class<?> getWidgetClass();

	/**
	 * This is the page size; every paging calculation multiplies or divides by it.
	 */
	public abstract int getMatchesOnScreen();

	protected final int LDPI = 320, MDPI = 480;
	
}
