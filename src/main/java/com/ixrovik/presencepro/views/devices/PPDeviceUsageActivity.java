/*
 * Shows a device usage screen with three description texts in a font loaded from the app's assets,
 * and closes itself when the usage layout is tapped, after storing false through
 * PPApp.settings.setShowDeviceUsage. onConfigurationChanged inflates the layout again on each
 * orientation change, so setupViews must run after every setContentView to rebind the fresh views.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;

public class PPDeviceUsageActivity extends Activity {

    private TextView usageOneText = null;
    private TextView usageTwoText = null;
    private TextView usageThreeText = null;

    private LinearLayout usageLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_usage);

        setupViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations inflate the same layout; the new views lack the font and click
        // listener, so setupViews binds them again. Other orientation values change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.device_usage);
            setupViews();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.device_usage);
            setupViews();
        }
    }

    public void setupViews() {
        // Set the usage font on the three description texts

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            usageOneText = (TextView) findViewById(R.id.tv_usage_one);
            usageTwoText = (TextView) findViewById(R.id.tv_usage_two);
            usageThreeText = (TextView) findViewById(R.id.tv_usage_three);

            // Each text gets its own Typeface loaded from the same asset file.
            Typeface faceOne = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
            usageOneText.setTypeface(faceOne);

            Typeface faceTwo = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
            usageTwoText.setTypeface(faceTwo);

            Typeface faceThree = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
            usageThreeText.setTypeface(faceThree);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            usageOneText = (TextView) findViewById(R.id.tv_usage_one);
            usageTwoText = (TextView) findViewById(R.id.tv_usage_two);
            usageThreeText = (TextView) findViewById(R.id.tv_usage_three);

            Typeface face = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
            usageOneText.setTypeface(face);

            Typeface faceTwo = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
            usageTwoText.setTypeface(faceTwo);

            Typeface faceThree = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
            usageThreeText.setTypeface(faceThree);
        }


        // Bound outside the orientation check so every inflated layout gets the tap handler.
        usageLayout = (LinearLayout) findViewById(R.id.layout_device_usage);
        usageLayout.setOnClickListener(layoutClickListener);
    }

    View.OnClickListener layoutClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Only a tap on the usage layout itself stores the setting and closes the screen.
            if (v == usageLayout) {
                PPApp.settings.setShowDeviceUsage(false);
                Logger.debug("PPDeviceUsageActivity", "finish");
                finish();
            }
        }
    };
}
