/*
 * First step of adding a device: shows the name passed in, and Next forwards the device data to
 * PPDeviceInstallationGuideActivity and closes this screen. Back only closes it.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovik.innogy.R;

/**
 * Start of pairing a sensor through the gateway: names the product, and Next opens the
 * installation guide, which puts the gateway into joining mode and waits for the new device.
 */
public class PPDeviceAddStartActivity extends Activity {
	private Button backButton = null;
	private Button nextButton = null;
	private int deviceType = 0;
	private String deviceName = null;
	private String gatewayId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_add_start);

		Intent intent = getIntent();
		// A missing DeviceType extra becomes 0 and is still forwarded.
		deviceType = intent.getIntExtra("DeviceType", 0);
		deviceName = intent.getStringExtra("DeviceName");
		// The incoming DeviceID extra is kept as the gateway id and passed on under GatewayId.
		gatewayId = intent.getStringExtra("DeviceID");

		((TextView) findViewById(R.id.tv_device_name)).setText(deviceName);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);
	}

	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				finish();
			} else if (v == nextButton) {
				Intent intent = new Intent(PPDeviceAddStartActivity.this, PPDeviceInstallationGuideActivity.class);
				// The int device type is sent on as a string under DeviceID, the key the guide
				// screen reads for it.
				intent.putExtra("DeviceID", String.valueOf(deviceType));
				intent.putExtra("DeviceName", deviceName);
				intent.putExtra("GatewayId", gatewayId);
				startActivity(intent);
				// Finished here, so Back from the guide skips this start screen.
				finish();
			}
		}
	};
}
