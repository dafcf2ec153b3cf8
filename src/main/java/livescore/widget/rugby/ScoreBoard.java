/*
 * An Android activity that shows the followed rugby matches and their scoring events as rows of
 * one table, and offers a menu for refreshing, picking teams and clearing finished matches.
 * onStart binds ScoreService. Once the service connects, a background thread posts UpdateUI to the
 * UI thread every ten seconds, or every second until the service has first read data. UpdateUI
 * rebuilds or patches the table from MatchHelper.Matches(), using mTablerowHashtable as a
 * mark-and-sweep record of which row keys were written. onCreate must run first, because it sets
 * the static table and the per-orientation name widths that the update path reads.
 */
package livescore.widget.rugby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import livescore.widget.rugby.dataimport.ScoreService;
import livescore.widget.rugby.helper.DebugHelper;
import livescore.widget.rugby.helper.GoogleAnalyticsHelper;
import livescore.widget.rugby.helper.MatchHelper;
import livescore.widget.rugby.helper.ResourceHelper;
import livescore.widget.rugby.helper.UIHelper;
import livescore.widget.rugby.helper.WidgetHelper;
import livescore.widget.rugby.model.Event;
import livescore.widget.rugby.model.Match;

/**
 * Score board activity -> UI for match list, receives updates from service
 */
public class ScoreBoard extends Activity {

	/**
	 * Static, so the connection thread and every instance share the table that the latest onCreate
	 * looked up.
	 */
	private static TableLayout table;
	/**
	 * Set true only by onServiceConnected; the update loop keeps running while it stays true.
	 */
	private boolean mBound = false;
	private static final int mUpdateMilliSeconds = 10000;
	private static final int mUpdateMilliSecondsOnStart = 1000;
	private static final int mImagePadding = 8;
	/**
	 * A value in density-independent units, scaled by metrics.density in onCreate; at density 2.0
	 * it reserves 176 pixels of the row width.
	 */
	private static final int mReservedMatchRowWidth = 88;
	/**
	 * Gives the shared goal drawable a size of 10 by 15 pixels, because setCompoundDrawables draws
	 * a drawable at its existing bounds.
	 */
	private static final Rect mImageRect = new Rect(0, 0, 10, 15);
	/**
	 * Maps each match or event view data key to a mark: true means the key was written or kept in
	 * the current UpdateUI pass, false means it was seen only in the previous pass. A key that is
	 * present causes its row's text to be skipped as unchanged.
	 */
	private final HashMap<String, Boolean> mTablerowHashtable = new HashMap<String, Boolean>();
	/**
	 * The next view id handed to a new row, starting at 1 and rising by one per inflated row;
	 * being static, it keeps counting across activity instances.
	 */
	private static int mRowID = 1;
	private int mLandscapeWidth;
	private int mPortraitWidth;

	// images for score board

	// goal
	private Drawable imgGoal = ResourceHelper.getAppContext().getResources().getDrawable(R.drawable.goal);

	/**
	 * The goal drawable needs bounds before DrawEvent passes it to setCompoundDrawables, which
	 * keeps the bounds already set on it.
	 */
	public ScoreBoard() {
		super();
		imgGoal.setBounds(mImageRect);
	}

	/**
	 * Handles updating of match list from service. Updates are posted to the
	 * UI thread.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			DebugHelper.AddEvent("Board onServiceConnected Start");
			mBound = true;

			// Loops until onServiceDisconnected or onDestroy clears mBound, posting UpdateUI to the UI
			// thread through the table each time round.
			Thread updatethread = new Thread(new Runnable() {
				public void run() {
					while (mBound) {
						// Views may only be touched on the UI thread, so the update is posted
						// through the table rather than run here.
						table.post(new Runnable() {
							public void run() {
								DebugHelper.SetEvent("Board Run");
								UpdateUI();
							}
						});
						try {
							// wait a second before updating the UI if we have not yet
							// read any data. Then update UI content every 10 seconds
							if (ScoreService.getScoreService().getLastUpdated() == null) {
								Thread.sleep(mUpdateMilliSecondsOnStart);
							} else {
								Thread.sleep(mUpdateMilliSeconds);
							}
						} catch (InterruptedException e) {
						}
					}
				}
			});

			updatethread.start();
			DebugHelper.AddEvent("Board onServiceConnected End");
		}

		// Clearing the flag ends the update loop after its current sleep.
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
			DebugHelper.AddEvent("Board onServiceDisconnected");
		}
	};

	// on create for the app
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		UIHelper.setRotation(this);

		DebugHelper.AddEvent("Board onCreate Start");
		table = (TableLayout) findViewById(R.id.table);

		// in the pro version the menu button is aligned to the bottom
		ImageButton menuButton = (ImageButton) findViewById(R.id.menuButton);
		// Anchors the menu button to the bottom of its parent only in the pro version.
		if (ResourceHelper.isProVersion()) {
			((RelativeLayout.LayoutParams) menuButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}

		// setup max width for the two teams in a match.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The metrics follow the current rotation: widthPixels is the width in this rotation and
		// heightPixels the width in the other one.
		if (display.getOrientation() == Surface.ROTATION_90
				|| display.getOrientation() == Surface.ROTATION_270) {
			mLandscapeWidth = (int) (metrics.widthPixels - mReservedMatchRowWidth * metrics.density) / 2;
			mPortraitWidth = (int) (metrics.heightPixels - mReservedMatchRowWidth * metrics.density) / 2;
		} else {
			// Portrait rotation: the two axes swap roles, so heightPixels feeds the landscape
			// width.
			mLandscapeWidth = (int) (metrics.heightPixels - mReservedMatchRowWidth * metrics.density) / 2;
			mPortraitWidth = (int) (metrics.widthPixels - mReservedMatchRowWidth * metrics.density) / 2;
		}

		// clickable text
		TextView mySportsLiveView = (TextView) findViewById(R.id.MySportsLive);
		// LinkMovementMethod makes the links in the HTML string clickable.
		mySportsLiveView.setMovementMethod(LinkMovementMethod.getInstance());
		mySportsLiveView.setText(Html.fromHtml(ResourceHelper.getStringResource(R.string.mySportsLive)));

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		// show new data dialog once to users with selected teams
		if (MatchHelper.getSelectedTeams() != -1) {
			// Runs only when getSelectedTeams is not -1. The dialog appears only when it is above
			// 0; a value of 0 still sets the flag below without showing anything.
			SharedPreferences settings = ResourceHelper.getAppContext().getSharedPreferences(ResourceHelper.DATA,
					Context.MODE_PRIVATE);
			boolean newDataDialogShowed = settings.getBoolean(ResourceHelper.DATA_NEWDATADIALOGSHOWED, false);
			if (!newDataDialogShowed) {
				if (MatchHelper.getSelectedTeams() > 0) {
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle(ResourceHelper.getStringResource(R.string.new_data_dialog_title));
					alertDialog.setMessage(ResourceHelper.getStringResource(R.string.new_data_dialog_text));
					alertDialog.setButton(ResourceHelper.getStringResource(R.string.new_data_dialog_buttontext),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The button only dismisses the dialog.
									return;
								}
							});
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.show();
				}
			}
			// never show it again either way
			if (!newDataDialogShowed) {
				// The flag is written even when no dialog was shown, so the dialog is offered at
				// most once per install.
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(ResourceHelper.DATA_NEWDATADIALOGSHOWED, true);
				editor.commit();
			}
		}
		DebugHelper.AddEvent("Board onCreate End");
	}

	// menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.scoreboardmenu, menu);
		return true;
	}

	// menu item selection menu click
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.info:
			Intent iAbout = new Intent(this, About.class);
			startActivity(iAbout);
			break;
		case R.id.update_scoreboard:
			GoogleAnalyticsHelper.TrackStatisticRefreshEvent(ResourceHelper.getAppContext(), "ScoreBoard");
			// Forcing a refresh needs a live service, so an unbound board only records the
			// analytics event.
			if (mBound) {
				ScoreService.getScoreService().ForceRefresh();
			}
			break;
		case R.id.add_teams:
			Intent iAddTeams = new Intent(this, TournamentList.class);
			iAddTeams.putExtra("OnlySelected", false);
			startActivity(iAddTeams);
			break;
		case R.id.remove_teams:
			Intent iRemoveTeams = new Intent(this, TournamentList.class);
			iRemoveTeams.putExtra("OnlySelected", true);
			startActivity(iRemoveTeams);
			break;
		case R.id.share:
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, ResourceHelper.getStringResource(R.string.share_subject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, ResourceHelper.getStringResource(R.string.share_body));
			startActivity(Intent.createChooser(sendIntent, ResourceHelper.getStringResource(R.string.share_via)));
			break;
		case R.id.preferences:
			Intent iPreferences = new Intent(this, Preferences.class);
			startActivity(iPreferences);
			break;
		case R.id.remove_finished_matches:
			// Returns how many matches were removed; the table and the home-screen widgets are
			// both redrawn so they match the trimmed list.
			int removedMatches = ScoreService.getScoreService().RemoveFinishedMatches();
			UpdateUI();
			WidgetHelper.UpdateWidgets();
			String removeMatchMessageText;
			if (removedMatches > 0) {
				removeMatchMessageText = removedMatches + " "
						+ ResourceHelper.getStringResource(R.string.matchesremoved);
			} else {
				removeMatchMessageText = ResourceHelper.getStringResource(R.string.nomatchesremoved);
			}
			Toast.makeText(ResourceHelper.getAppContext(), removeMatchMessageText, Toast.LENGTH_SHORT).show();
			break;
		case R.id.related_apps:
			Intent iRelatedApps = new Intent(this, RelatedApps.class);
			startActivity(iRelatedApps);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// user clicked back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the task to the background instead of finishing, so the activity, its
			// binding and its update thread stay alive.
			moveTaskToBack(true);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugHelper.AddEvent("Board onStart");
		// Binding here means onServiceConnected, and with it the update loop, follows every start
		// that finds the board unbound.
		BindService();
		Ad adView = (Ad) findViewById(R.id.adView);
		adView.LoadBanner();
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugHelper.SetEvent("Board onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugHelper.AddEvent("Board onResume " + mBound);
		// When bound, the table is brought up to date as soon as the board is shown again, without
		// waiting for the next loop tick.
		if (mBound) {
			UpdateUI();
			ScoreService.getScoreService().Refresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugHelper.SetEvent("Board onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBound) {
			// Unbinding also stops the update loop, because mBound turns false.
			unbindService(mConnection);
			mBound = false;
		}
	}

	// trigger update from service
	public void ForceRefresh() {
		ScoreService.getScoreService().ForceRefresh();
		UpdateUI();
	}

	// bind to the service if the service has not been bound
	public void BindService() {
		try {
			// Matches are loaded from storage before each bind attempt, so UpdateUI has a list to
			// read even before the service connects.
			if (!mBound) {
				MatchHelper.LoadMatches();
				DebugHelper.AddEvent("Board BindService Start");
				Intent serviceIntent = new Intent(this, ScoreService.class);
				bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
				DebugHelper.AddEvent("Board BindService End");
			}
		} catch (Exception e) {
			DebugHelper.AddException(e, "S");
		}
	}

	// update user interface
	// adding or removing rows as required.
	public void UpdateUI() {
		DebugHelper.SetEvent("Board UpdateUI Start");
		// BindService does nothing once bound, so calling it on every update only matters while
		// unbound.
		BindService();
		ScoreService.getScoreService().Refresh();
		if (MatchHelper.Matches().size() > 0) {
			try {
				try {
					// A full rebuild happens when the table holds fewer than two children, such as
					// the single info row left by SetMessage, or when the service reports that the
					// match list has changed.
					if (table.getChildCount() < 2 || ScoreService.getScoreService().getHasMatchListChanged()) {

						// Clearing the marks forces every match and event row to be written again
						// into the fresh table.
						mTablerowHashtable.clear();
						table.removeAllViews();
						LayoutInflater inflater = (LayoutInflater) ResourceHelper.getAppContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						// Two matchline rows are inflated. Since index starts at 1, match and
						// event rows are inserted between them.
						inflater.inflate(R.layout.matchline, table);
						inflater.inflate(R.layout.matchline, table);
						// this hides the need to add teams message / button
						Button b = (Button) findViewById(R.id.button_addteams);
						b.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					DebugHelper.AddException(e, "U Start");
				}

				// If reading the display fails, the width stays 0.
				int width = 0;
				try {
					Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					if (display.getOrientation() == Surface.ROTATION_90
							|| display.getOrientation() == Surface.ROTATION_270) {
						width = mLandscapeWidth;
					} else {
						width = mPortraitWidth;
					}
				} catch (Exception e) {
					DebugHelper.AddException(e, "U Display");
				}

				int index = 1;

				try {
					Iterator<Match> iter = MatchHelper.Matches().iterator();
					while (iter.hasNext()) {
						Match m = iter.next();
						// Rows whose key is already marked are left untouched. A changed key means
						// changed content, so that row is rewritten in place or added.
						if (!mTablerowHashtable.containsKey(m.getViewDataKey())) {
							// A match keeps its view id between passes, so an existing row is
							// found and reused rather than added again.
							View row = table.findViewById(m.getViewId());
							if (row == null) {
								m.setViewId(mRowID);
								row = TableLayout.inflate(ResourceHelper.getAppContext(), R.layout.matchrow, null);
								row.setId(m.getViewId());
								table.addView(row, index);
								mRowID++;
								((TextView) row.findViewById(R.id.HomeTeam)).setWidth(width);
								((TextView) row.findViewById(R.id.AwayTeam)).setWidth(width);
							}
							SetMatch(m, row);
						}
						// successfully updated
						mTablerowHashtable.put(m.getViewDataKey(), true);
						index++;
						try {
							Iterator<Event> iterEvent = m.getEvents().iterator();
							while (iterEvent.hasNext()) {
								Event event = iterEvent.next();
								if (!mTablerowHashtable.containsKey(event.getViewDataKey())) {
									View row = table.findViewById(event.getViewId());
									if (row == null) {
										event.setViewId(mRowID);
										row = TableLayout.inflate(ResourceHelper.getAppContext(), R.layout.eventrow,
												null);
										row.setId(event.getViewId());
										table.addView(row, index);
										mRowID++;
										// Only newly inflated event rows get their width set;
										// reused rows keep theirs.
										SetEvent(event, row, width, true);
									} else {
										SetEvent(event, row, width, false);
									}
								}
								mTablerowHashtable.put(event.getViewDataKey(), true);
								index++;
							}
						} catch (Exception e) {
							DebugHelper.AddException(e, "U events");
						}
					}
				} catch (Exception e) {
					DebugHelper.AddException(e, "U loop");
				}
				// The sweep works in two passes. A key marked true is reset to false. A key that
				// is still false was not seen in this pass and is dropped, so a match seen in one
				// pass and gone in the next loses its entry on the second sweep.
				try {
					Set<Map.Entry<String, Boolean>> set = mTablerowHashtable.entrySet();
					Iterator<Map.Entry<String, Boolean>> tablerowIterator = set.iterator();
					while (tablerowIterator.hasNext()) {
						Map.Entry<String, Boolean> tablerowEntry = tablerowIterator.next();
						// entries marked in this pass are still shown,
						// reset the mark for the next pass
						if (tablerowEntry.getValue() == true) {
							// Putting a new value for a key that already exists is not a
							// structural change to a HashMap, so the iteration continues without a
							// ConcurrentModificationException.
							mTablerowHashtable.put(tablerowEntry.getKey(), false);
						} else {
							// otherwise drop the entry
							tablerowIterator.remove();
						}
					}
				} catch (Exception e) {
					DebugHelper.AddException(e, "U Set keys");
				}
			} catch (Exception e) {
				DebugHelper.AddException(e, "U1");
			}

		} else {
			// With no matches, the table is replaced by one info row explaining why.
			SetMessage();
		}
		DebugHelper.SetEvent("ScoreBoard UpdateUI End");
	}

	// set match content
	private void SetMatch(Match m, View row) {
		((TextView) row.findViewById(R.id.Status)).setText(m.getStatus());
		((TextView) row.findViewById(R.id.Score)).setText(m.getScore());
		((TextView) row.findViewById(R.id.HomeTeam)).setText(m.getHomeTeamDisplayName());
		((TextView) row.findViewById(R.id.AwayTeam)).setText(m.getAwayTeamDisplayName());
	}

	// set event content
	private void SetEvent(Event event, View row, int width, boolean newView) {
		((TextView) row.findViewById(R.id.Status)).setText(event.getTime());
		((TextView) row.findViewById(R.id.Score)).setText(event.getScore());
		// The home icon sits to the right of the home name and the away icon to the left of the
		// away name, so both face the score between them.
		DrawEvent((TextView) row.findViewById(R.id.HomeTeam), null, getIcon(event.getHomeEventType()),
				event.getHomeDisplayName(), width, newView, event.getHomeEventType());
		DrawEvent((TextView) row.findViewById(R.id.AwayTeam), getIcon(event.getAwayEventType()), null,
				event.getAwayDisplayName(), width, newView, event.getAwayEventType());
	}

	// draw event in match event row
	private void DrawEvent(TextView view, Drawable imgLeft, Drawable imgRight, String text, int width, boolean newView,
			Event.EventType eventtype) {
		view.setCompoundDrawables(imgLeft, null, imgRight, null);
		view.setCompoundDrawablePadding(mImagePadding);
		view.setText(text);
		// The width is applied only when the row is new, matching how UpdateUI sizes match rows.
		if (newView) {
			view.setWidth(width);
		}
	}

	// get icon for the team event
	private Drawable getIcon(Event.EventType type) {
		Drawable imgReturn;
		// EventType None has no icon; every other event type shares the single goal drawable.
		switch (type) {
		case None:
			imgReturn = null;
			break;
		default:
			imgReturn = imgGoal;
			break;
		}
		return imgReturn;
	}

	// set message to user
	private void SetMessage() {

		table.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) ResourceHelper.getAppContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.inforow, table);
		// The inflated info row is the table's only child after removeAllViews, so it is also the
		// last child.
		TextView info = (TextView) table.getChildAt(table.getChildCount() - 1).findViewById(R.id.info);

		Button b = (Button) findViewById(R.id.button_addteams);
		int messageID = 0;
		// Only NoTeamsSelected shows the add-teams button, because that is the case where picking
		// teams is the remedy.
		switch (MatchHelper.getMessage()) {
		case NoMatches:
			messageID = R.string.nomatchesinfo;
			b.setVisibility(View.GONE);
			break;
		case NoTeamsSelected:
			messageID = R.string.noteamsselected;
			b.setVisibility(View.VISIBLE);
			break;
		case ConnectingToMatchSchedule:
			messageID = R.string.connectingtomatchscheduleandcheckinternetconnection;
			b.setVisibility(View.GONE);
			break;
		default:
			b.setVisibility(View.GONE);
			break;
		}
		// Any message case without its own string leaves messageID at 0, which shows empty text.
		if (messageID > 0) {
			info.setText(messageID);
		} else {
			info.setText("");
		}
	}

	// select teams button
	public void SelectTeams(View view) {
		// Opens the full tournament list with OnlySelected set to false, the same as the add_teams
		// menu item.
		Intent iAddTeams = new Intent(this, TournamentList.class);
		iAddTeams.putExtra("OnlySelected", false);
		startActivity(iAddTeams);
	}
}
