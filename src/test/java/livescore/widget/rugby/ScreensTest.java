/*
 * Robolectric tests of the app's side screens: the related-apps list and the store searches its
 * entries start, the About and Help text with the one ad banner they share, the missing banner on
 * the test device ID or under a pro package name, and the analytics hits logged when the
 * scoreboard starts and refreshes. Each test builds activities through Robolectric, drives them
 * with clicks or menu items, then reads views, started intents, AdHelper's loaded banner or the
 * shadow log, with AppTest supplying launch, deviceID and set.
 */
package livescore.widget.rugby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import livescore.widget.rugby.helper.AdHelper;
import livescore.widget.rugby.helper.ResourceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ScreensTest extends AppTest {

    @Test
    public void relatedAppsOpensEachEntrysStoreSearchAndHidesAnEntryWithoutOne() {
        RelatedApps screen = Robolectric.buildActivity(RelatedApps.class).setup().get();
        int[] entries = {R.id.related_football, R.id.related_hockey, R.id.related_basketball, R.id.related_tennis};
        int[] views = {R.id.related_apps_football_image, R.id.related_apps_hockey_headline,
                R.id.related_apps_basketball_text, R.id.related_apps_tennis_image};
        String[] sports = {"football", "hockey", "basketball", "tennis"};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(View.VISIBLE, screen.findViewById(entries[i]).getVisibility());
            screen.findViewById(views[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent from its own click.
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("market://search?q=" + sports[i] + "+live+score", intent.getDataString());
        }
        // A fifth entry, cricket, is expected to be hidden instead of offering a store search.
        assertEquals(View.GONE, screen.findViewById(R.id.related_cricket).getVisibility());

        // Where no app opens a store link, a tap leaves the screen as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so this click passes only if the screen absorbs that failure.
        screen.findViewById(views[0]).performClick();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aboutAndHelpShowTheirTextScrollingAboveOneBannerThatMovesToTheScreenInFront() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        TextView text = (TextView) about.findViewById(R.id.about_textview);
        assertEquals(about.getString(R.string.about), text.getText().toString());
        assertTrue(text.getMovementMethod() instanceof ScrollingMovementMethod);
        // The banner is read from AdHelper, not from the layout, and must already sit inside
        // About's adView container.
        View banner = AdHelper.getLoadedAdView();
        assertTrue(banner instanceof AdView);
        assertSame(about.findViewById(R.id.adView), banner.getParent());

        Help help = Robolectric.buildActivity(Help.class).setup().get();
        text = (TextView) help.findViewById(R.id.help_textview);
        assertEquals(help.getString(R.string.helpinfo), text.getText().toString());
        assertTrue(text.getMovementMethod() instanceof ScrollingMovementMethod);
        // Help gets the same AdView instance instead of a new one. Since a view has only one
        // parent, moving it leaves About's container empty, as the last assertion checks.
        assertSame(banner, AdHelper.getLoadedAdView());
        assertSame(help.findViewById(R.id.adView), banner.getParent());
        assertEquals(0, ((ViewGroup) about.findViewById(R.id.adView)).getChildCount());
    }

    /**
     * Both conditions are checked: no child in the container and no banner kept by AdHelper.
     */
    private static void assertNoBanner(Activity screen) {
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.adView)).getChildCount());
        assertNull(AdHelper.getLoadedAdView());
    }

    @Test
    public void noBannerOnATestDeviceOrInAProBuild() {
        deviceID("b05108bfc7ed2f4");
        assertNoBanner(Robolectric.buildActivity(About.class).setup().get());

        // The ID is reset to an ordinary value so that only the package name can suppress the
        // banner. ResourceHelper's private mContext is replaced by a wrapper that reports a
        // package ending in ".pro".
        deviceID("1234");
        set(ResourceHelper.class, "mContext", new ContextWrapper(ResourceHelper.getAppContext()) {
            @Override
            public String getPackageName() {
                return "livescore.widget.rugby.pro";
            }
        });
        // TournamentList is checked here as well, so the suppression is not limited to About.
        assertNoBanner(Robolectric.buildActivity(TournamentList.class).setup().get());
    }

    @Test
    public void theAnalyticsEventsThatTheAppSendsReachTheTracker() {
        ScoreBoard board = launch();
        // Clicking the refresh menu item should produce the Statistic/Refresh/ScoreBoard hit that
        // is checked below.
        shadowOf(board).clickMenuItem(R.id.update_scoreboard);
        List<String> hits = new ArrayList<String>();
        // The EasyTracker stub logs every hit's parameter map under this tag, and ShadowLog keeps
        // those entries. The map's toString gives key=value pairs, which the substring checks
        // match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
            hits.add(item.msg);
        }
        // All hits are joined into one string, which also serves as the failure message, so a
        // failing assertion prints everything that was sent.
        String sent = String.join("\n", hits);
        assertTrue(sent, sent.contains("action=New install") && sent.contains("label=End"));
        assertTrue(sent, sent.contains("category=Statistic") && sent.contains("action=Refresh") && sent.contains("label=ScoreBoard"));
    }
}
