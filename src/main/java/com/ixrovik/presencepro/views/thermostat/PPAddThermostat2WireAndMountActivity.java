/*
 * Second wiring step. It lists the thermostat terminal labels in a ListView with a header and
 * footer. Next opens the third wiring screen with the gateway id taken from the launching intent.
 * The list is filled once, from string resources, through ThermostatTerminalAdapter. Both back
 * buttons finish the screen, and onCreate pushes the activity on the shared ActivityStack.
 */
package com.ixrovik.presencepro.views.thermostat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.adapters.ThermostatTerminalAdapter;
import com.ixrovik.presencepro.util.ActivityStack;

import java.util.ArrayList;

public class PPAddThermostat2WireAndMountActivity extends Activity {
	private Button backButton = null;
	private Button backButton2 = null;
	private Button nextButton = null;
	private ListView terminalList = null;
	private ArrayList<String> terminals = null;
	private Context context = null;
	private BaseAdapter terminalAdapter = null; 
	private String gatewayId = null;
	private final ActivityStack activityStack = ActivityStack.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_thermostat2_wire_and_mount);
		// context must be set before loadTerminals runs, because that method reads resources and
		// builds the adapter through it.
		context = this;
		
		terminalList = (ListView) findViewById(R.id.lv_terminal);
		View terminalHeader = getLayoutInflater().inflate(R.layout.thermostat_terminal_header, null);
		View terminalFooter = getLayoutInflater().inflate(R.layout.thermostat_terminal_footer, null);
		// Header and footer are added only when none exist yet. Both are attached before
		// loadTerminals calls setAdapter, which older ListView versions require for header and
		// footer views.
		if (terminalList.getHeaderViewsCount() == 0)
			terminalList.addHeaderView(terminalHeader);
		
		if (terminalList.getFooterViewsCount() == 0)
			terminalList.addFooterView(terminalFooter);
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		// This layout names the second back button btn_back2, unlike btn_back_2 on the
		// neighbouring wiring screens.
		backButton2 = (Button) findViewById(R.id.btn_back2);
		backButton2.setOnClickListener(clickListener);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);
		
		loadTerminals();		
		
		Intent intent = getIntent();
		if (intent.getExtras().containsKey("GatewayId") == true)
			gatewayId = intent.getStringExtra("GatewayId");

		activityStack.push(this);
	}
	
	private void loadTerminals() {
		// Builds a fresh list of ten labels on each call, in the order written here, and replaces
		// the adapter, so a second call would not duplicate rows.
		terminals = new ArrayList<String>();
		terminals.add(context.getResources().getString(R.string.terminal_y1));
		terminals.add(context.getResources().getString(R.string.terminal_g));
		terminals.add(context.getResources().getString(R.string.terminal_w1));
		terminals.add(context.getResources().getString(R.string.terminal_rc));
		terminals.add(context.getResources().getString(R.string.terminal_rh));
		terminals.add(context.getResources().getString(R.string.terminal_b));
		terminals.add(context.getResources().getString(R.string.terminal_o));
		terminals.add(context.getResources().getString(R.string.terminal_w2));
		terminals.add(context.getResources().getString(R.string.terminal_y2));
		terminals.add(context.getResources().getString(R.string.terminal_c));
		
		terminalAdapter = new ThermostatTerminalAdapter(context, terminals);
		terminalList.setAdapter(terminalAdapter);
	}
	
	/* Event Listeners*/
	OnClickListener clickListener = new OnClickListener() {
		
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			if (v == backButton || v == backButton2) {
				finish();
			} else if (v == nextButton) {
				// The new intent forwards gatewayId as read in onCreate, which is null if the
				// extra was missing.
				Intent intent = new Intent(context, PPAddThermostat3WireAndMountActivity.class);
				intent.putExtra("GatewayId", gatewayId);
				startActivity(intent);
			}
		}
	};	
}
