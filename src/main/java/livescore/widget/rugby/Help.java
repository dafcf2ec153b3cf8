/*
 * Shows a scrollable help text, applies the shared rotation setting, and attaches the banner ad
 * each time the screen becomes visible.
 */
package livescore.widget.rugby;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import livescore.widget.rugby.helper.UIHelper;

public class Help extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);
        UIHelper.setRotation(this);
        TextView tv = (TextView) findViewById(R.id.help_textview);
        // Lets the text scroll inside the TextView itself, with no surrounding ScrollView.
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((Ad) findViewById(R.id.adView)).LoadBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
