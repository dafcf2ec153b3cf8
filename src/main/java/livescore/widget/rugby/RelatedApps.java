/*
 * Lists companion sports apps, each as a block whose image, headline and text all open one store
 * link. The link resource IDs start as defaults and are swapped for BlackBerry or SamsungApps
 * variants according to ResourceHelper.AppStore. AddListener then hides every block whose link is
 * empty and wires one click handler to its three views. The banner ad is attached each time the
 * screen starts.
 */
package livescore.widget.rugby;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import livescore.widget.rugby.helper.DebugHelper;
import livescore.widget.rugby.helper.ResourceHelper;
import livescore.widget.rugby.helper.UIHelper;

public class RelatedApps extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.relatedapps);
        UIHelper.setRotation(this);

        int footballUrlID = R.string.related_apps_football_url;
        int hockeyUrlID = R.string.related_apps_hockey_url;
        int basketballUrlID = R.string.related_apps_basketball_url;
        int tennisUrlID = R.string.related_apps_tennis_url;
        int cricketUrlID = R.string.related_apps_cricket_url;

        // Any store other than BlackBerry or SamsungApps keeps the default URLs set above.
        switch (ResourceHelper.AppStore) {
            case BlackBerry:
                footballUrlID = R.string.related_apps_football_url_blackberry;
                hockeyUrlID = R.string.related_apps_hockey_url_blackberry;
                basketballUrlID  = R.string.related_apps_basketball_url_blackberry;
                tennisUrlID = R.string.related_apps_tennis_url_blackberry;
                cricketUrlID = R.string.related_apps_cricket_url_blackberry;
                break;
            case SamsungApps:
                footballUrlID = R.string.related_apps_football_url_samsungapps;
                hockeyUrlID = R.string.related_apps_hockey_url_samsungapps;
                basketballUrlID  = R.string.related_apps_basketball_url_samsungapps;
                tennisUrlID = R.string.related_apps_tennis_url_samsungapps;
                cricketUrlID = R.string.related_apps_cricket_url_samsungapps;
                break;
            default:
                break;
        }

        // Each call pairs one sport's URL resource with that sport's image, headline, text and
        // container view IDs.
        AddListener(footballUrlID, R.id.related_apps_football_image, R.id.related_apps_football_headline, R.id.related_apps_football_text, R.id.related_football);
        AddListener(hockeyUrlID, R.id.related_apps_hockey_image, R.id.related_apps_hockey_headline, R.id.related_apps_hockey_text, R.id.related_hockey);
        AddListener(basketballUrlID, R.id.related_apps_basketball_image, R.id.related_apps_basketball_headline, R.id.related_apps_basketball_text, R.id.related_basketball);
        AddListener(tennisUrlID, R.id.related_apps_tennis_image, R.id.related_apps_tennis_headline, R.id.related_apps_tennis_text, R.id.related_tennis);
        AddListener(cricketUrlID, R.id.related_apps_cricket_image, R.id.related_apps_cricket_headline, R.id.related_apps_cricket_text, R.id.related_cricket);
    }

    @Override
    protected void onStart() {
        // Because this runs on every start, returning to this screen moves the shared ad view back
        // here.
        super.onStart();
        ((Ad) findViewById(R.id.adView)).LoadBanner();
    }

    /**
     * urlID is a string resource holding the link, the next three are the views that open it, and
     * layoutID is the block that is hidden when the link is empty.
     */
    private void AddListener(final int urlID, int viewImage, int viewHeadline, int viewText, final int layoutID) {
        ImageView img = (ImageView) findViewById(viewImage);
        TextView headline = (TextView) findViewById(viewHeadline);
        TextView text = (TextView) findViewById(viewText);
        // An empty link hides the whole block; listeners are still attached below, but a view that
        // is gone cannot be tapped.
        if (ResourceHelper.getStringResource(urlID).equals("")) {
            findViewById(layoutID).setVisibility(View.GONE);
        }

        // One listener instance is shared by all three views, so tapping any of them opens the
        // same link.
        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read again from resources at click time, not taken from the earlier
                // check.
                Uri uri = Uri.parse(ResourceHelper.getStringResource(urlID));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Where no installed app can handle the URI, the tap does nothing.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The failure is passed to DebugHelper with this screen's name instead of
                    // crashing the activity.
                    DebugHelper.AddException(e, "RelatedApps");
                }
            }
        };

        img.setOnClickListener(event);
        headline.setOnClickListener(event);
        text.setOnClickListener(event);
    }
}
