/*
 * First screen of the add-thermostat wizard. It shows a wiring and mounting layout and reads the
 * gateway id from the launching intent. Next passes that id on to the second wiring screen, and
 * either back button just finishes this screen. In onCreate it pushes itself on the shared
 * ActivityStack, on which the finished screen later calls finishAll.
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

public class PPAddThermostat1WireAndMountActivity extends Activity {
	private Button backButton = null;
	private Button backButton2 = null;
	private Button nextButton = null;
	private String gatewayId = null;
	private final ActivityStack activityStack = ActivityStack.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_thermostat1_wire_and_mount);
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		backButton2 = (Button) findViewById(R.id.btn_back_2);
		backButton2.setOnClickListener(clickListener);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);

		Intent intent = getIntent();
		// gatewayId stays null when the extras lack the GatewayId key, and that null is then
		// forwarded unchanged to the next screen.
		if (intent.getExtras().containsKey("GatewayId") == true)
			gatewayId = intent.getStringExtra("GatewayId");

		activityStack.push(this);
	}
	
	/* Event Listeners*/
	OnClickListener clickListener = new OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			// Both back buttons share one listener, and the clicked view is matched by identity
			// against the stored button fields.
			if (v == backButton || v == backButton2) {
				finish();
			} else if (v == nextButton) {
				Intent intent = new Intent(PPAddThermostat1WireAndMountActivity.this, PPAddThermostat2WireAndMountActivity.class);
				intent.putExtra("GatewayId", gatewayId);
				startActivity(intent);
			}
		}
	};	
}
