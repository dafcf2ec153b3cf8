/*
 * Tests ScoreService's import end to end against the local feed. They cover which matches are
 * kept, how union and league scores and events are built, status short forms and when finished or
 * unfollowed matches go. They also cover sort orders, the daily team import, restoring saved
 * matches, and URL reading with redirects and entities. Each test writes pages into mPages, starts
 * the server and service, and calls importScores to wait for a whole import before checking
 * MatchHelper or the database.
 */
package livescore.widget.rugby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import livescore.widget.rugby.dataimport.ScoreService;
import livescore.widget.rugby.helper.DBHelper;
import livescore.widget.rugby.helper.MatchHelper;
import livescore.widget.rugby.helper.ResourceHelper;
import livescore.widget.rugby.helper.URLReaderHelper;
import livescore.widget.rugby.model.Match;

import org.junit.Test;

public class ScoreServiceTest extends AppTest {

    /**
     * One hour in milliseconds, used to move finish and save times into the past.
     */
    private static final long HOUR = 60 * 60 * 1000;

    @Test
    public void importKeepsTheFollowedTeamsMatchesWithScoreAndEventsInUnionAndLeaguePoints() throws Exception {
        follow("2003", "2015", "2007");
        mPages.put("/scores.xml", scores(
                tournament("Rugby Union",
                        match("2nd Half", "2003:Ireland", "8", "2006:Wales", "3", period("8 - 3",
                                event("try", "Lowe", "localteam", "12"), event("penalty", "Biggar", "awayteam", "20"),
                                event("penalty", "Sexton", "localteam", "30"))),
                        match("1st Half", "2001:England", "3", "2002:France", "0"),
                        match("2nd Half", "2007:New Zealand", "7", "2008:Australia", "5", "\n",
                                period("0 - 5", event("try", "Kerevi", "awayteam", "10")), "\n",
                                period("7 - 5", event("try", "Savea", "localteam", "50"),
                                        event("conversion", "Barrett", "localteam", "51")), "\n")),
                tournament("Super League Rugby League",
                        match("1st Half", "2016:St Helens", "1", "2015:Wigan Warriors", "6", period("1 - 6",
                                event("try", "French", "awayteam", "4"), event("conversion", "Smith", "awayteam", "5"),
                                event("goal", "Lomax", "localteam", "30"))))));
        serveFeed();
        startService();
        importScores();

        // Four matches in the feed, three kept: the one where neither side is followed is left
        // out.
        assertEquals(3, MatchHelper.Matches().size());
        Match union = MatchHelper.GetMatch("2003|2006");
        assertEquals("2nd", union.getStatus());
        assertEquals("8 - 3", union.getScore());
        // Union points: try 5, penalty 3, conversion 2; the running score is built from the
        // events, 5 - 0, 5 - 3, 8 - 3, and in the two-period match 0 - 5, 5 - 5, 7 - 5.
        assertEquals("12'  5 - 0  Lowe (try)\n20'  5 - 3  Biggar (penalty)\n30'  8 - 3  Sexton (penalty)\n",
                union.toStringEvents());
        // League points: try 4, conversion 2, and the goal counts 1 and shows as a drop goal,
        // giving 0 - 4, 0 - 6, 1 - 6.
        assertEquals("4'  0 - 4  French (try)\n5'  0 - 6  Smith (conversion)\n30'  1 - 6  Lomax (drop goal)\n",
                MatchHelper.GetMatch("2016|2015").toStringEvents());
        // Periods that white space separates keep their own rows.
        assertEquals("10'  0 - 5  Kerevi (try)\n50'  5 - 5  Savea (try)\n51'  7 - 5  Barrett (conversion)\n",
                MatchHelper.GetMatch("2007|2008").toStringEvents());
    }

    @Test
    public void aServiceStartDuringAnImportLeavesOneImportThread() throws Exception {
        mPages.put("/scores.xml", scores());
        serveFeed();
        // Zero permits make the feed's handler block, so the first import thread stays inside its
        // request.
        mHold = new Semaphore(0);
        ScoreService service = startService();
        // Kept now, so the checks below watch this thread and not the one a second start puts in
        // the field.
        Thread first = (Thread) get(service, "mImportThread");
        // The first import thread still waits for the feed when a second start replaces it.
        await(() -> mHold.hasQueuedThreads());
        // A second start while the first import still waits on the feed.
        service.onStart(null, 2);
        // Releasing the permit lets the first thread's request finish.
        mHold.release();
        await(() -> {
            StackTraceElement[] stack = first.getStackTrace();
            // An empty stack means the thread has ended; sleep on top means it has left the import
            // and is waiting.
            return stack.length == 0 || stack[0].getMethodName().equals("sleep");
        });
        // After the interrupt the old thread must end within five seconds, so it is not left
        // running beside the new one.
        first.interrupt();
        first.join(5000);
        assertFalse(first.isAlive());
    }

    @Test
    public void statusesBecomeTheirShortForms() throws Exception {
        follow("2001", "2003", "2005", "2007", "2009", "2011", "2013", "2015", "2017");
        String[] statuses = {"Not Started", "Finished", "After Extra Time", "Postponed", "1st Half", "2nd Half",
                "Half Time", "Overtime", "Abandoned"};
        List<String> matches = new ArrayList<String>();
        for (int i = 0; i < statuses.length; i++) {
            // Ids pair by index: i = 0 gives 2001 v 2002 and i = 8 gives 2017 v 2018; only the odd
            // home ids are followed.
            matches.add(matchOn("01.03.2030", "20:05", statuses[i], (2001 + 2 * i) + ":Home", "0", (2002 + 2 * i) + ":Away", "0"));
        }
        mPages.put("/scores.xml", scores(tournament("Rugby Union", matches.toArray(new String[0]))));
        serveFeed();
        startService();
        importScores();

        SimpleDateFormat gmt = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // A not-started match shows its kick-off in the device's zone: 20:05 GMT becomes 21:05 in
        // a zone one hour ahead.
        String kickOff = new SimpleDateFormat("HH:mm").format(gmt.parse("01.03.2030 20:05"));
        String[] expected = {kickOff, "FT", "AET", "Postp.", "1st", "2nd", "HT", "OT", "Abandoned"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], MatchHelper.GetMatch((2001 + 2 * i) + "|" + (2002 + 2 * i)).getStatus());
        }
    }

    @Test
    public void finishedMatchesGo15HoursAfterTheyFinishedAndUnfollowedTeamsMatchesGoAtOnce() throws Exception {
        follow("2005", "2003");
        mPages.put("/scores.xml", scores(tournament("Rugby Union",
                match("Finished", "2005:Scotland", "13", "2004:Italy", "6"),
                match("1st Half", "2003:Ireland", "0", "2006:Wales", "0"))));
        serveFeed();
        startService();
        importScores();
        Match finished = MatchHelper.GetMatch("2005|2004");
        // 14 hours ago is under the 15-hour limit, so the finished match survives the next import.
        finished.setFinishTime(new Date(System.currentTimeMillis() - 14 * HOUR));
        importScores();
        assertEquals(2, MatchHelper.Matches().size());

        // 16 hours is past it: the match goes, and the next import must not bring it back although
        // the feed still lists it.
        finished.setFinishTime(new Date(System.currentTimeMillis() - 16 * HOUR));
        importScores();
        assertNull(MatchHelper.GetMatch("2005|2004"));
        importScores();
        assertNull(MatchHelper.GetMatch("2005|2004"));

        // Unfollowing the live match's home team removes that match at the next import too.
        DBHelper.getDB().updateTeam("2003", false, 0);
        importScores();
        assertEquals(0, MatchHelper.Matches().size());
    }

    @Test
    public void sortOrderZeroKeepsTheImportOrderAndOneSortsByStartTime() throws Exception {
        follow("2001", "2003", "2005");
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The first match starts two days ahead and has not started; the other two use match()'s
        // fixed date.
        mPages.put("/scores.xml", scores(tournament("Rugby Union",
                matchOn(day.format(new Date(System.currentTimeMillis() + 48 * HOUR)), "12:00", "Not Started",
                        "2001:England", "", "2002:France", ""),
                match("1st Half", "2003:Ireland", "0", "2006:Wales", "0"),
                match("Finished", "2005:Scotland", "13", "2004:Italy", "6"))));
        serveFeed();
        startService();
        importScores();
        // Without the preference, matches keep the feed's order.
        assertEquals("England Ireland Scotland", homeTeams());

        PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext()).edit()
                .putString("pref_widget_sort", "1").commit();
        // Re-sorts the loaded matches under the new setting without a new import.
        ScoreService.getScoreService().ForceSortMatches();
        // The match two days ahead moves to the end.
        assertEquals("Scotland Ireland England", homeTeams());
    }

    private static String homeTeams() {
        List<String> names = new ArrayList<String>();
        for (Match match : MatchHelper.Matches()) {
            names.add(match.getHomeTeam());
        }
        return String.join(" ", names);
    }

    @Test
    public void teamImportRunsOnceADayAddingNewTournamentsTeamsAndLinksAndDroppingOldLinks() throws Exception {
        mPages.put("/scores.xml", scores());
        mPages.put("/teams.xml", "<tournaments><tournament id=\"1001\" group=\"International\" name=\"Six Nations\">"
                + "<teams><team id=\"2001\" name=\"England\"/><team id=\"2099\" name=\"Georgia\"/></teams></tournament>"
                + "<tournament id=\"1099\" group=\"Europe\" name=\"Nations Cup\"><teams><team id=\"2001\" name=\"England\"/>"
                + "</teams></tournament></tournaments>");
        serveFeed();
        startService();
        importScores();
        // The first import also runs the team import: the new team, the new tournament and its
        // link are added, and 1002, absent from the file, loses its seeded links.
        assertEquals("England, Georgia", teams("1001"));
        assertEquals("England", teams("1099"));
        assertEquals("", teams("1002"));

        mPages.put("/teams.xml", "<tournaments><tournament id=\"1002\" group=\"International\" name=\"The Rugby Championship\">"
                + "<teams><team id=\"2007\" name=\"New Zealand\"/></teams></tournament></tournaments>");
        // Within the day the team import does not run again, so the new file is ignored and 1002
        // stays empty.
        importScores();
        assertEquals("", teams("1002"));

        // Setting NewTeamsTimeExceeded 25 hours back makes the next import run the team import.
        PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext()).edit()
                .putLong("NewTeamsTimeExceeded", System.currentTimeMillis() - 25 * HOUR).commit();
        importScores();
        assertEquals("New Zealand", teams("1002"));
        // 1001 is not in this file, so its links are dropped.
        assertEquals("", teams("1001"));

        // A team without a name ends the import early, and its transaction with it, so the other
        // threads' reads go through.
        mPages.put("/teams.xml", "<tournaments><tournament id=\"1098\" group=\"Pacific\" name=\"Pacific Nations Cup\">"
                + "<teams><team id=\"2098\" name=\"Samoa\"/><team id=\"2097\"/></teams></tournament></tournaments>");
        PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext()).edit()
                .putLong("NewTeamsTimeExceeded", System.currentTimeMillis() - 25 * HOUR).commit();
        importScores();
        // The read runs on another thread with a five-second limit, so a transaction left open
        // would fail the test by timeout rather than hang it; the team read before the nameless
        // one stays.
        assertEquals("Samoa", CompletableFuture.supplyAsync(() -> teams("1098")).get(5, TimeUnit.SECONDS));
    }

    private static String teams(String tournamentID) {
        // Team names of one tournament joined with ", ", empty when it has no links.
        return names(DBHelper.getDB().getTeamsByTournament(false, tournamentID));
    }

    @Test
    public void savedMatchesComeBackAfterARestartWithinEightHoursOnly() throws Exception {
        follow("2003");
        mPages.put("/scores.xml", scores(tournament("Rugby Union", match("1st Half", "2003:Ireland", "3", "2006:Wales", "0"))));
        serveFeed();
        startService();
        importScores();

        MatchHelper.Matches().clear();
        // Reloads what the import saved, so the score comes back.
        MatchHelper.LoadMatches();
        assertEquals("3 - 0", MatchHelper.GetMatch("2003|2006").getScore());

        MatchHelper.Matches().clear();
        // Moving the save time nine hours back puts it past the eight-hour limit, so nothing
        // loads.
        ResourceHelper.getAppContext().getSharedPreferences(ResourceHelper.DATA, Context.MODE_PRIVATE).edit()
                .putLong(ResourceHelper.DATA_DATE, System.currentTimeMillis() - 9 * HOUR).commit();
        MatchHelper.LoadMatches();
        assertTrue(MatchHelper.Matches().isEmpty());
    }

    @Test
    public void readURLFollowsAZeroDelayRefreshToANewDomainAndDecodesEntities() throws Exception {
        serveFeed();
        // The same server under another host name, so following the refresh changes the domain and
        // still reaches the feed.
        String moved = feedDomain().replace("127.0.0.1", "localhost");
        // The target is written in upper case and ends in /x, yet the stored domain must be the
        // lower-case form and the next read goes to /live/scores.xml.
        mPages.put("/scores.xml", "<html><meta http-equiv=\"refresh\" content=\"0; URL=" + moved.toUpperCase() + "/x\"></html>");
        mPages.put("/live/scores.xml", "&Eacute;&AElig;&Oslash;&Aring;&eacute;&aelig;&oslash;&aring;&auml;&Auml;&ograve;&Ograve;&#x27;");

        // Named entities and the hex numeric entity are decoded in the page read from the new
        // domain.
        assertEquals("ÉÆØÅéæøåäÄòÒ'", URLReaderHelper.ReadScoreURL("ScoreService", "List"));
        assertEquals(moved, ResourceHelper.getDomain());
        // A later plain read on the moved domain also comes back with its entities decoded.
        assertFalse(URLReaderHelper.ReadURL("/live/scores.xml", "a", "b").contains("&"));
    }
}
