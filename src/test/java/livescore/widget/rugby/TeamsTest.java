/*
 * Robolectric tests of choosing teams. They cover TournamentList as a list of groups, of one
 * group's tournaments or of search hits; TeamList; and how a tap or an add-all/remove-all menu
 * item saves the selection in DBHelper's database and shows a toast. Helpers open a screen from an
 * intent, follow the intent the previous screen started, render a list as its rows with "+" after
 * checked ones, and tap a row by its text. The team data comes from AppTest (launch, startService,
 * follow), and the last test checks when a tap stamps the interstitial ad time in the default
 * preferences.
 */
package livescore.widget.rugby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import livescore.widget.rugby.helper.DBHelper;
import livescore.widget.rugby.helper.ResourceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class TeamsTest extends AppTest {

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and lists
     * exist before the test reads them.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The expected class is asserted before the screen is opened with that same intent, so extras
     * such as Group or ID arrive as the app set them. If no activity was started, the intent is
     * null and getComponent fails.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /**
     * Screens opened with OnlySelected true are expected to list only entries that hold selected
     * teams, as the remove-teams test shows.
     */
    private static Intent lists(boolean onlySelected) {
        return new Intent(ResourceHelper.getAppContext(), TournamentList.class).putExtra("OnlySelected", onlySelected);
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    /**
     * Each row's toString gets a "+" when its item is checked, e.g. "England, France, Ireland+,
     * Italy, Scotland, Wales".
     */
    private static String rows(Activity screen) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list(screen).getCount(); i++) {
            rows.add(list(screen).getItemAtPosition(i) + (list(screen).isItemChecked(i) ? "+" : ""));
        }
        return String.join(", ", rows);
    }

    /**
     * Clicks the first row whose text matches, passing the view from the adapter and the position
     * as both position and id, so the list's item-click listener runs as it would for a real tap.
     * A missing row fails with the current rows.
     */
    private static void tap(Activity screen, String row) {
        ListView list = list(screen);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(row)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(row + " not in " + rows(screen));
    }

    /**
     * Sorting makes the result independent of the order in which the database returns teams. When
     * nothing is selected the tests expect "", which this yields if names gives "", because
     * "".split gives one empty string.
     */
    private static String selectedTeams() {
        List<String> names = new ArrayList<String>(java.util.Arrays.asList(names(DBHelper.getDB().getTeamsSelected()).split(", ")));
        names.sort(null);
        return String.join(", ", names);
    }

    @Test
    public void selectTeamsLeadsThroughGroupsAndTournamentsToTeamsThatATapTogglesAndSaves() {
        ScoreBoard board = launch();
        // The board must first show its empty-state text; the add-teams button is pressed after
        // that.
        await(() -> screen(board).contains("No teams selected"));
        board.findViewById(R.id.button_addteams).performClick();
        TournamentList groups = next(board, TournamentList.class);
        assertEquals("Australia, England, International", rows(groups));
        // The tests walk the path from groups to International to Six Nations to the team list,
        // and each step opens the intent the previous screen started.
        tap(groups, "International");
        TournamentList tournaments = next(groups, TournamentList.class);
        assertEquals("Six Nations, The Rugby Championship", rows(tournaments));
        tap(tournaments, "Six Nations");
        TeamList teams = next(tournaments, TeamList.class);
        assertEquals("England, France, Ireland, Italy, Scotland, Wales", rows(teams));

        // A tap toggles the team: the first tap adds it, checks the row and stores it. ScoreBoard
        // reads the same stored selection, so its empty-state text is gone after UpdateUI.
        tap(teams, "Ireland");
        assertEquals("Ireland added", ShadowToast.getTextOfLatestToast());
        assertEquals("England, France, Ireland+, Italy, Scotland, Wales", rows(teams));
        assertEquals("Ireland", selectedTeams());
        board.UpdateUI();
        assertFalse(screen(board).contains("No teams selected"));

        // A second tap on the same row removes the team again.
        tap(teams, "Ireland");
        assertEquals("Ireland removed", ShadowToast.getTextOfLatestToast());
        assertEquals("", selectedTeams());
    }

    @Test
    public void removeTeamsListsOnlyGroupsTournamentsAndTeamsWithSelectedTeams() {
        // No board is launched here; startService is called before the lists are opened.
        startService();
        open(TournamentList.class, lists(true));
        // With nothing followed, opening the selected-only list just shows the empty-list toast.
        assertEquals("The list is empty", ShadowToast.getTextOfLatestToast());

        // Team 2003 is Ireland, per the rows below, and the other followed team lies under
        // England, so only these two groups remain and International narrows to Six Nations.
        follow("2003", "2015");
        TournamentList groups = open(TournamentList.class, lists(true));
        assertEquals("England, International", rows(groups));
        tap(groups, "International");
        TournamentList tournaments = next(groups, TournamentList.class);
        assertEquals("Six Nations", rows(tournaments));
        tap(tournaments, "Six Nations");
        assertEquals("Ireland+", rows(next(tournaments, TeamList.class)));
    }

    @Test
    public void searchListsMatchingTeamsFromTwoLettersAndAnEmptyBoxBringsTheGroupsBack() {
        startService();
        TournamentList groups = open(TournamentList.class, lists(false));
        EditText search = (EditText) groups.findViewById(R.id.searchText);
        // A single letter does not search: the groups stay. From two letters on, rows are the
        // names containing the text in any case, e.g. "sT" matches "Leicester Tigers" and
        // "Melbourne Storm".
        search.setText("s");
        assertEquals("Australia, England, International", rows(groups));
        search.setText("sT");
        assertEquals("Australia, Leicester Tigers, Melbourne Storm, St Helens, Sydney Roosters", rows(groups));
        tap(groups, "St Helens");
        assertEquals("St Helens added", ShadowToast.getTextOfLatestToast());
        assertEquals("St Helens", selectedTeams());
        // Typing again rebuilds the hits, and St Helens now shows as checked, so search rows
        // reflect the stored selection.
        search.setText("st");
        assertEquals("Australia, Leicester Tigers, Melbourne Storm, St Helens+, Sydney Roosters", rows(groups));

        // Clearing the box brings the groups back, and tapping a group passes its name as the
        // Group extra.
        search.setText("");
        assertEquals("Australia, England, International", rows(groups));
        tap(groups, "England");
        assertEquals("England", next(groups, TournamentList.class).getIntent().getStringExtra("Group"));
    }

    @Test
    public void addAllAndRemoveAllOnATournamentsTeamsAndOnAGroupsTournaments() {
        startService();
        // TeamList receives a tournament through the ID extra, here "1005".
        TeamList teams = open(TeamList.class, new Intent(ResourceHelper.getAppContext(), TeamList.class).putExtra("ID", "1005"));
        // Add all checks every row and stores every team; remove all clears both, as the next
        // assertions show.
        shadowOf(teams).clickMenuItem(R.id.add_all);
        assertEquals("All teams added", ShadowToast.getTextOfLatestToast());
        assertEquals("Brisbane Broncos+, Melbourne Storm+, Penrith Panthers+, Sydney Roosters+", rows(teams));
        assertEquals("Brisbane Broncos, Melbourne Storm, Penrith Panthers, Sydney Roosters", selectedTeams());
        shadowOf(teams).clickMenuItem(R.id.remove_all);
        assertEquals("All teams removed", ShadowToast.getTextOfLatestToast());
        assertEquals("Brisbane Broncos, Melbourne Storm, Penrith Panthers, Sydney Roosters", rows(teams));
        assertEquals("", selectedTeams());
        shadowOf(teams).clickMenuItem(R.id.info);
        next(teams, Help.class);

        // In a group's tournament list the menu is shown (onCreateOptionsMenu returns true), and
        // add all stores the teams of every tournament in that group, eight names for England.
        TournamentList tournaments = open(TournamentList.class, lists(false).putExtra("Group", "England"));
        assertTrue(tournaments.onCreateOptionsMenu(new RoboMenu(tournaments)));
        shadowOf(tournaments).clickMenuItem(R.id.add_all);
        assertEquals("Bath, Harlequins, Leeds Rhinos, Leicester Tigers, Saracens, St Helens, Warrington Wolves, Wigan Warriors",
                selectedTeams());
        shadowOf(tournaments).clickMenuItem(R.id.remove_all);
        assertEquals("", selectedTeams());
        shadowOf(tournaments).clickMenuItem(R.id.info);
        next(tournaments, Help.class);

        TournamentList groups = open(TournamentList.class, lists(false));
        // The top-level groups list offers no menu, so onCreateOptionsMenu returns false.
        assertFalse(groups.onCreateOptionsMenu(new RoboMenu(groups)));
    }

    /**
     * Returns 0 when no interstitial time has ever been stored.
     */
    private static long lastInterstitial() {
        return PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext())
                .getLong("AD_INTERSTITIAL_LASTSHOWED", 0);
    }

    @Test
    public void anInterstitialLoadsAfterATeamChangeOnceADayHasPassedButNotOnATestDevice() {
        startService();
        TeamList teams = open(TeamList.class, new Intent(ResourceHelper.getAppContext(), TeamList.class).putExtra("ID", "1001"));
        // The first team change stamps a non-zero time. The second tap, well within a day, leaves
        // that stamp unchanged.
        tap(teams, "Wales");
        long first = lastInterstitial();
        assertNotEquals(0, first);
        tap(teams, "Wales");
        assertEquals(first, lastInterstitial());

        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms is written as the last showing, so more than a
        // day has passed.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext()).edit()
                .putLong("AD_INTERSTITIAL_LASTSHOWED", twoDaysAgo).commit();
        // On this test device ID the tap leaves the stored time exactly as written.
        deviceID("9cad506de64de2ab");
        tap(teams, "Wales");
        assertEquals(twoDaysAgo, lastInterstitial());

        // With an ordinary ID the same tap stores a newer time.
        deviceID("1234");
        tap(teams, "Wales");
        assertTrue(lastInterstitial() > twoDaysAgo);
    }
}
