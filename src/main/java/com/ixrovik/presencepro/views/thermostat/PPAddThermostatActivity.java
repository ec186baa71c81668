/*
 * First step of the thermostat wizard. It registers itself with ActivityStack, keeps the GatewayId
 * extra, and Next opens the wiring and mounting step with the same GatewayId.
 */
package com.ixrovik.presencepro.views.thermostat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.util.ActivityStack;

/**
 * Start of the thermostat wizard; Next leads into the wiring and mounting steps with the GatewayId extra.
 */
public class PPAddThermostatActivity extends Activity {
	private Button backButton = null;
	private Button nextButton = null;
	private String gatewayId = null;
	private final ActivityStack activityStack = ActivityStack.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_thermostat_start);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);

		// Null when the extra is missing; it is forwarded as it is.
		gatewayId = getIntent().getStringExtra("GatewayId");

		// Registered so that Done on the finished screen closes the whole flow.
		activityStack.push(this);
	}

	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				finish();
			} else if (v == nextButton) {
				// This screen is not finished, so Back from the next step returns here; it is
				// closed later through ActivityStack.
				Intent intent = new Intent(PPAddThermostatActivity.this, PPAddThermostat1WireAndMountActivity.class);
				intent.putExtra("GatewayId", gatewayId);
				startActivity(intent);
			}
		}
	};
}
