/*
 * Holds the app's banner ad in a layout and reuses one AdView, which AdHelper keeps, across
 * screens. The constructor and each screen's onStart call LoadBanner. LoadBanner either builds and
 * requests a new banner or moves the existing one into this layout.
 */
package livescore.widget.rugby;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import livescore.widget.rugby.helper.AdHelper;
import livescore.widget.rugby.helper.ResourceHelper;

public class Ad extends RelativeLayout {

    public Ad(Context context, AttributeSet attrs) {
        super(context, attrs);
        LoadBanner();
    }

    public void LoadBanner() {
        if (AdHelper.getLoadedAdView() == null) {
            LoadAdMob();
        } else {
            // A view can have only one parent, so the shared AdView must be detached from the
            // screen that showed it last; otherwise addView throws.
            ViewGroup parent = (ViewGroup) AdHelper.getLoadedAdView().getParent();
            if (parent != null) {
                parent.removeView(AdHelper.getLoadedAdView());
            }
            this.addView(AdHelper.getLoadedAdView());
        }
    }

    public void LoadAdMob() {
        removeAllViews();
        // In test mode or in the pro version, the layout is left empty and no AdView is stored.
        if (!AdHelper.IsTestMode() && !ResourceHelper.isProVersion()) {
            // The cast requires that this layout sit inside an Activity.
            AdView adView = new AdView((Activity) this.getContext());
            adView.setAdUnitId(
                    ResourceHelper.getStringResource(R.string.adMobPublisherId));
            adView.setAdSize(AdSize.BANNER);
            AdHelper.setLoadedAdView(adView);
            this.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

}
