/*
 * Third wiring step. It shows a static layout and reads the gateway id from the launching intent;
 * Next opens the add-to-network screen with that id. Both back buttons finish this screen, and
 * onCreate pushes it on the shared ActivityStack so the final screen's finishAll call covers it.
 */
package com.ixrovik.presencepro.views.thermostat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.util.ActivityStack;

public class PPAddThermostat3WireAndMountActivity extends Activity {
	private Button backButton = null;
	private Button backButton2 = null;
	private Button nextButton = null;
	private String gatewayId = null;
	private final ActivityStack activityStack = ActivityStack.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_thermostat3_wire_and_mount);
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		backButton2 = (Button) findViewById(R.id.btn_back_2);
		backButton2.setOnClickListener(clickListener);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);

		Intent intent = getIntent();
		// If the GatewayId key is absent, gatewayId remains null and is still put on the next
		// intent.
		if (intent.getExtras().containsKey("GatewayId") == true)
			gatewayId = intent.getStringExtra("GatewayId");

		activityStack.push(this);
	}
	
	/* Event Listeners*/
	OnClickListener clickListener = new OnClickListener() {
		
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			// Clicks are routed by comparing the view with the stored button fields; any other
			// view is ignored.
			if (v == backButton || v == backButton2) {
				finish();
			} else if (v == nextButton) {
				Intent intent = new Intent(PPAddThermostat3WireAndMountActivity.this, PPAddThermostat4AddToNetworkActivity.class);
				intent.putExtra("GatewayId", gatewayId);
				startActivity(intent);
			}
		}
	};	
}
