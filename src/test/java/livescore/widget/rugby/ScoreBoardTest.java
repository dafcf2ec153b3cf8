/*
 * Robolectric tests for the ScoreBoard activity. They cover what it shows with and without
 * followed teams, how it redraws after an import, and how it rebinds when recreated. They also
 * check where its menu items lead, refresh and removal of finished matches, the one-time new-data
 * dialog and the back key. Each test starts the board through launch, which also binds a
 * ScoreService; most feed it matches through mPages and serveFeed.
 */
package livescore.widget.rugby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.lang.reflect.Method;

import livescore.widget.rugby.helper.MatchHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class ScoreBoardTest extends AppTest {

    @Test
    public void firstStartShowsTheNoTeamsMessageAndTheSelectTeamsButton() {
        // No team is followed yet, so the board shows its empty state.
        ScoreBoard board = launch();
        await(() -> screen(board).contains("No teams selected"));
        assertEquals(View.VISIBLE, board.findViewById(R.id.button_addteams).getVisibility());
        assertTrue(screen(board).contains("Select teams"));
    }

    private ScoreBoard launchWithMatches() throws Exception {
        // Follows the home team of each match; their opponents are not followed, yet both matches
        // are kept because one side is.
        follow("2003", "2005");
        mPages.put("/scores.xml", scores(tournament("Rugby Union",
                match("2nd Half", "2003:Ireland", "5", "2006:Wales", "0", period("5 - 0", event("try", "Lowe", "localteam", "12"))),
                match("Finished", "2005:Scotland", "3", "2004:Italy", "0"))));
        serveFeed();
        ScoreBoard board = launch();
        // The event line appears only after the first import has reached the board, so callers get
        // a loaded board.
        await(() -> screen(board).contains("Lowe (try)"));
        return board;
    }

    @Test
    public void showsEachMatchWithItsEventsAndRedrawsAsTheScoreChanges() throws Exception {
        ScoreBoard board = launchWithMatches();
        // Order on screen: status, home, score, away, then per period a label and score, then each
        // event's minute, text and running score.
        assertTrue(screen(board).contains("2nd\nIreland\n5 - 0\nWales\n1st\n5 - 0\n12'\nLowe (try)\n5 - 0\n"));
        assertTrue(screen(board).contains("FT\nScotland\n3 - 0\nItaly\n"));
        assertEquals(View.GONE, board.findViewById(R.id.button_addteams).getVisibility());
        // Each team column takes half of what the screen's width leaves beside the reserved 88 dp.
        DisplayMetrics metrics = board.getResources().getDisplayMetrics();
        // A match's key is the home id, a bar, then the away id.
        View row = board.findViewById(MatchHelper.GetMatch("2003|2006").getViewId());
        // Example: a 320 px wide screen at density 1.0 gives (320 - 88) / 2 = 116 px; the cast to
        // int comes before the halving, as the board's value does.
        assertEquals((int) (metrics.widthPixels - 88 * metrics.density) / 2, ((TextView) row.findViewById(R.id.HomeTeam)).getMaxWidth());

        mPages.put("/scores.xml", scores(tournament("Rugby Union",
                match("2nd Half", "2003:Ireland", "10", "2006:Wales", "0", period("10 - 0",
                        event("try", "Lowe", "localteam", "12"), event("try", "Keenan", "localteam", "50"))))));
        // The new import raises the score; UpdateUI is called directly so the check does not wait
        // on the board's own redraw thread.
        importScores();
        board.UpdateUI();
        // Each event carries the running score: 5 - 0 after the first try, 10 - 0 after the
        // second.
        assertTrue(screen(board).contains("2nd\nIreland\n10 - 0\nWales\n1st\n10 - 0\n12'\nLowe (try)\n5 - 0\n50'\nKeenan (try)\n10 - 0\n"));
    }

    private static Thread redrawThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // The redraw thread is found by the nested anonymous class name in its stack.
                if (frame.getClassName().equals(ScoreBoard.class.getName() + "$1$1")) {
                    return thread;
                }
            }
        }
        return null;
    }

    @Test
    public void aRecreatedBoardBindsAgainWhileTheOldOneUnbindsAndStopsRedrawing() {
        ScoreBoard first = launch();
        // Waits until the first board's redraw thread exists, so there is one to watch end.
        await(() -> redrawThread() != null);
        Thread redraws = redrawThread();
        // recreate destroys the first board and puts a new one in the same controller, so
        // mBoards.get(0) now gives the new activity.
        mBoards.get(0).recreate();
        await(() -> !redraws.isAlive());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The old board's connection must be unbound and the new board's bound, so each instance
        // binds with its own connection.
        assertTrue(app.getUnboundServiceConnections().contains(get(first, "mConnection")));
        assertTrue(app.getBoundServiceConnections().contains(get(mBoards.get(0).get(), "mConnection")));
    }

    @Test
    public void menuButtonOpensTheMenuWhoseItemsOpenTheirScreens() throws Exception {
        ScoreBoard board = launch();
        ShadowActivity shadow = shadowOf(board);
        board.findViewById(R.id.menuButton).performClick();
        // The window's options panel is open and holds the inflated menu.
        Object panel = board.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        ((Method) panel).setAccessible(true);
        // getPanelState is not public, so it is called by reflection on the window.
        panel = ((Method) panel).invoke(board.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
        assertTrue((Boolean) get(panel, "isOpen"));
        assertNotNull(((Menu) get(panel, "menu")).findItem(R.id.remove_finished_matches));

        shadow.clickMenuItem(R.id.add_teams);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(TournamentList.class.getName(), intent.getComponent().getClassName());
        // The default true makes the check fail if the extra is missing, so the board must set
        // false itself.
        assertFalse(intent.getBooleanExtra("OnlySelected", true));
        shadow.clickMenuItem(R.id.remove_teams);
        // Here the default is false, so only an explicit true passes.
        assertTrue(shadow.getNextStartedActivity().getBooleanExtra("OnlySelected", false));
        // Parallel arrays: the i-th menu item must open the i-th screen.
        int[] items = {R.id.preferences, R.id.related_apps, R.id.info};
        Class<?>[] screens = {Preferences.class, RelatedApps.class, About.class};
        for (int i = 0; i < items.length; i++) {
            shadow.clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }

        shadow.clickMenuItem(R.id.share);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps a plain-text send intent in a chooser; the inner intent is read back from
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(board.getString(R.string.share_body), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshForcesTheImport() throws Exception {
        ScoreBoard board = launchWithMatches();
        mPages.put("/scores.xml", scores(tournament("Rugby Union", match("2nd Half", "2003:Ireland", "7", "2006:Wales", "0"))));
        shadowOf(board).clickMenuItem(R.id.update_scoreboard);
        // The forced import runs on the service's thread, so the score is polled until it lands.
        await(() -> "7 - 0".equals(MatchHelper.GetMatch("2003|2006").getScore()));
    }

    @Test
    public void removeFinishedMatchesRemovesThemAndTellsHowMany() throws Exception {
        ScoreBoard board = launchWithMatches();
        shadowOf(board).clickMenuItem(R.id.remove_finished_matches);
        // Of the two loaded matches only one is Finished, so the count is 1; the next click finds
        // none left.
        assertEquals("1 finished matches removed", ShadowToast.getTextOfLatestToast());
        assertNull(MatchHelper.GetMatch("2005|2004"));
        assertFalse(screen(board).contains("Scotland"));

        shadowOf(board).clickMenuItem(R.id.remove_finished_matches);
        assertEquals("No finished matches to remove", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNewDataDialogShowsOnceToAUserWhoFollowsTeams() {
        follow("2003");
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New teams", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();

        // No new dialog is made on this launch, so the latest one is still the dismissed one and
        // is not showing.
        launch();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void backSendsTheAppToTheBackground() {
        ScoreBoard board = launch();
        // Back is handled by the board: it returns true, moves the task back and does not finish
        // the activity.
        assertTrue(board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(board).isTaskMovedToBack());
        assertFalse(board.isFinishing());
    }
}
