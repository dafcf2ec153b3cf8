/*
 * Base of the Robolectric tests: shadows Toast and AppWidgetManager, runs a local HTTP server that
 * answers from mPages, builds the app's service and activity, and offers XML builders for feed
 * documents plus reflection helpers. A test fills mPages, calls serveFeed, then startService or
 * launch, then importScores or await. The After method stops the threads these started and the
 * server. It then resets the helpers' static caches so the next test starts with no matches, no
 * database and no domain.
 */
package livescore.widget.rugby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import livescore.widget.rugby.database.DatabaseHelper;
import livescore.widget.rugby.dataimport.ScoreService;
import livescore.widget.rugby.helper.AdHelper;
import livescore.widget.rugby.helper.DBHelper;
import livescore.widget.rugby.helper.MatchHelper;
import livescore.widget.rugby.helper.ResourceHelper;
import livescore.widget.rugby.helper.WidgetHelper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Android's part for the tests: creates the services that the app starts or binds, serves
 * the feed that a test writes, and clears the app's static state after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.TextToast.class, AppTest.HomeScreen.class})
public abstract class AppTest {

    // Null until serveFeed runs; clearStaticState stops it only when set.
    private HttpServer mFeed;
    // Request path to page body; a path with no entry gets an empty 404, and tests change entries
    // between imports.
    protected final Map<String, String> mPages = new HashMap<String, String>();
    // Every service built here, so clearStaticState can clear mRun on each and end its import
    // thread.
    private final List<ScoreService> mServices = new ArrayList<ScoreService>();
    // Controllers rather than activities, so a test can recreate a board and clearStaticState
    // still reaches the current instance.
    protected final List<ActivityController<ScoreBoard>> mBoards = new ArrayList<ActivityController<ScoreBoard>>();
    /** The feed answers once it has a permit; a test that takes them holds its answers back. */
    protected volatile Semaphore mHold = new Semaphore(1);

    /** Android gives an old-target app's text toast a LinearLayout that holds its TextView. */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // The base shadow builds the Toast; only its view is replaced, so code that looks for
            // the toast's TextView finds one holding the text.
            Toast toast = ShadowToast.makeText(context, text, duration);
            LinearLayout layout = new LinearLayout(context);
            TextView view = new TextView(context);
            view.setText(text);
            layout.addView(view);
            toast.setView(layout);
            return toast;
        }
    }

    /** The home screen: keeps the views that each widget provider last pushed. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        /**
         * Static and keyed by provider, so a later update from the same provider replaces its
         * earlier views; cleared after each test.
         */
        static final Map<ComponentName, RemoteViews> mShown = new HashMap<ComponentName, RemoteViews>();

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            mShown.put(provider, views);
        }
    }

    /** Serves mPages on this machine and points the app's domain at it. */
    protected void serveFeed() throws Exception {
        // Port 0 lets the system pick a free port, which feedDomain reads back; backlog 0 means
        // the default.
        mFeed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mFeed.createContext("/", exchange -> {
            // Taking the permit and returning it at once makes each request wait while a test
            // holds mHold at zero, without using up the permit once one is released.
            mHold.acquireUninterruptibly();
            mHold.release();
            String page = mPages.get(exchange.getRequestURI().getPath());
            byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which an empty page needs;
            // otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mFeed.start();
        // Requests for the feed now go to this server; clearStaticState sets the domain back to
        // null.
        ResourceHelper.setDomain(feedDomain());
    }

    protected String feedDomain() {
        // Valid only after serveFeed, since mFeed is null before it.
        return "http://127.0.0.1:" + mFeed.getAddress().getPort();
    }

    /** A feed document of the given tournaments. */
    protected static String scores(String... tournaments) {
        // Example: scores(tournament("Rugby Union", m1, m2)) gives <scores><tournament type="Rugby
        // Union">m1m2</tournament></scores>.
        return "<scores>" + String.join("", tournaments) + "</scores>";
    }

    protected static String tournament(String type, String... matches) {
        return "<tournament type=\"" + type + "\">" + String.join("", matches) + "</tournament>";
    }

    /** A match on the given day (dd.MM.yyyy) and time (HH:mm, GMT); the teams as "id:name". */
    protected static String matchOn(String date, String time, String status, String home, String homeScore,
            String away, String awayScore, String... periods) {
        // Values are pasted in as given, with no escaping, so they must hold no quotes or angle
        // brackets.
        return "<match date=\"" + date + "\" time=\"" + time + "\" status=\"" + status + "\">"
                + team("localteam", home, homeScore) + team("awayteam", away, awayScore)
                + "<events>" + String.join("", periods) + "</events></match>";
    }

    protected static String match(String status, String home, String homeScore, String away, String awayScore,
            String... periods) {
        // A fixed date and time for tests whose result does not depend on when the match starts.
        return matchOn("14.02.2026", "14:15", status, home, homeScore, away, awayScore, periods);
    }

    private static String team(String tag, String team, String score) {
        // "2003:Ireland" splits into id 2003 and that name; a team with no colon throws
        // ArrayIndexOutOfBoundsException at idName[1].
        String[] idName = team.split(":");
        return "<" + tag + " id=\"" + idName[0] + "\" name=\"" + idName[1] + "\" totalscore=\"" + score + "\"/>";
    }

    protected static String period(String score, String... events) {
        // period("5 - 0", e) gives <score score="5 - 0">e</score>; one events element may hold
        // several periods.
        return "<score score=\"" + score + "\">" + String.join("", events) + "</score>";
    }

    protected static String event(String type, String player, String team, String min) {
        return "<event type=\"" + type + "\" player=\"" + player + "\" team=\"" + team + "\" min=\"" + min + "\"/>";
    }

    /** The names (column 1) of the cursor's rows, which it then closes. */
    protected static String names(Cursor cursor) {
        List<String> names = new ArrayList<String>();
        // Reads from the cursor's current position, which for a fresh cursor is before the first
        // row.
        while (cursor.moveToNext()) {
            names.add(cursor.getString(1));
        }
        cursor.close();
        return String.join(", ", names);
    }

    protected static void follow(String... teamIDs) {
        for (String id : teamIDs) {
            DBHelper.getDB().updateTeam(id, true, 0);
        }
        // Runs once after all the writes, so what it resets is rebuilt from the new rows.
        MatchHelper.ResetSelectedTeams();
    }

    /** Creates ScoreService as Android does when the app starts it. */
    protected ScoreService startService() {
        // create then startCommand with flags 0 and start id 1 stands for one startService call;
        // the instance is kept for shutdown.
        ScoreService service = Robolectric.buildService(ScoreService.class).create().startCommand(0, 1).get();
        mServices.add(service);
        return service;
    }

    /** Launches ScoreBoard; its bind creates ScoreService, as BIND_AUTO_CREATE does. */
    protected ScoreBoard launch() {
        ActivityController<ScoreBoard> board = Robolectric.buildActivity(ScoreBoard.class).create().start();
        mServices.add(Robolectric.buildService(ScoreService.class).create().bind().get());
        mBoards.add(board);
        // The remaining lifecycle steps leave the board resumed and visible; screen() reads the
        // activity returned here.
        return board.postCreate(null).resume().visible().get();
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    protected static void await(BooleanSupplier condition) {
        // A wall-clock deadline, because the background threads move on in real time while the
        // main looper runs only here.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the tasks posted to the main thread before the condition is checked, so
            // posted UI updates count.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The 20 ms pause gives the import and feed threads time to move on between looks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Forces an import and waits until the service's thread has finished it. Under Robolectric an
     * interrupt cuts short a database call of an import under way, so the refresh is forced again
     * every two seconds until one has gone through.
     */
    protected static void importScores() {
        ScoreService service = ScoreService.getScoreService();
        // Compared by identity below, so any new value the service stores counts, even one equal
        // to the old.
        final Object before = service.getLastUpdatedDate();
        // A one-element array lets the lambda move the next forced-refresh time; 0 makes the first
        // look force one at once.
        final long[] nextRefresh = {0};
        await(() -> {
            if (System.currentTimeMillis() > nextRefresh[0]) {
                service.ForceRefresh();
                nextRefresh[0] = System.currentTimeMillis() + 2000;
            }
            // Done only when the date object has changed and the import thread is back in a timed
            // wait, not still inside the import.
            return service.getLastUpdatedDate() != before && importThread().getState() == Thread.State.TIMED_WAITING;
        });
    }

    private static Thread importThread() {
        // Read afresh on each call, because a new start can put another thread in mImportThread.
        return (Thread) get(ScoreService.getScoreService(), "mImportThread");
    }

    /** The visible text of a screen, a line a view. */
    protected static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        append(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void append(View view, StringBuilder text) {
        // An invisible or gone view hides its whole subtree, so nothing below it is read.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are read depth first in order, so the text follows the layout's nesting
            // from top to bottom.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                append(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** A field of an object, or a static field when the owner is a class. */
    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones;
        // setAccessible opens private fields.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static Object get(Object owner, String name) {
        try {
            // A class owner means a static field, read with no instance.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void set(Object owner, String name, Object value) {
        try {
            // Reflection failures become AssertionError, so a renamed or missing field fails the
            // test at once.
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives the device this Android ID; AdHelper reads it again at its next look. */
    protected static void deviceID(String id) {
        // Written through Robolectric's settings provider so that AdHelper reads this id when its
        // cleared fields are looked up again.
        Settings.Secure.putString(ResourceHelper.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        set(AdHelper.class, "androidID", null);
        set(AdHelper.class, "mIsTestMode", false);
    }

    // Order matters: loop flags are cleared first so threads stop at their next check, then
    // threads still in app code are interrupted and joined, and only then is static state reset,
    // so no old thread writes into it afterwards.
    @After
    public void clearStaticState() throws Exception {
        // The score board's update thread and the service's import thread end once told.
        for (ActivityController<ScoreBoard> board : mBoards) {
            set(board.get(), "mBound", false);
        }
        for (ScoreService service : mServices) {
            set(service, "mRun", false);
        }
        // Any other thread with an app frame on its stack is interrupted, to break a sleep or
        // wait, and given up to ten seconds to end; one matching frame per thread is enough, hence
        // the break.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (thread != Thread.currentThread() && frame.getClassName().startsWith("livescore.widget.rugby")) {
                    thread.interrupt();
                    thread.join(10000);
                    break;
                }
            }
        }
        if (mFeed != null) {
            // Delay 0 stops the server without waiting for open exchanges.
            mFeed.stop(0);
        }
        set(ScoreService.class, "mService", null);
        set(ScoreService.class, "mLastUpdated", null);
        set(ScoreService.class, "mLastUpdatedDate", null);
        set(ScoreService.class, "mLastThreadRunDate", null);
        // The list and both hashtables are emptied, so GetMatch finds nothing left from the
        // previous test.
        MatchHelper.Matches().clear();
        MatchHelper.MatchesHashtable().clear();
        MatchHelper.RemovedFinishedMatchesHashtable().clear();
        MatchHelper.ResetSelectedTeams();
        // The open database is closed before the singleton fields are cleared, so the next test
        // does not reuse this connection.
        DatabaseHelper.getInstance().close();
        set(DatabaseHelper.class, "helper", null);
        set(DBHelper.class, "db", null);
        set(WidgetHelper.class, "mAppWidgetManager", null);
        // Widget caches are cleared along with the manager, so no widget id carries over.
        WidgetHelper.getWidgets().clear();
        WidgetHelper.getComponentNameWidgets().clear();
        ((Map<?, ?>) get(WidgetHelper.class, "mPageIndexes")).clear();
        set(WidgetHelper.class, "mMetricsHeightPixels", 0);
        AdHelper.setLoadedAdView(null);
        set(AdHelper.class, "androidID", null);
        set(AdHelper.class, "mIsTestMode", false);
        // The next serveFeed sets the domain to its own port.
        ResourceHelper.setDomain(null);
        // Pushed views are static and would otherwise leak into the next test.
        HomeScreen.mShown.clear();
    }
}
