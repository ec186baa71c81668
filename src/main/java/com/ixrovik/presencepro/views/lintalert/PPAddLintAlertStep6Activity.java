/*
 * The last plain step, which shows the same icon glyph as step one. Next hands over to
 * PPAddLintAlertWifiStep1Activity instead of another numbered step. Like the others, it pushes
 * itself onto the shared ActivityStack and finishes only itself on Back.
 */
package com.ixrovik.presencepro.views.lintalert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;

public class PPAddLintAlertStep6Activity extends Activity{
	private Button backButton = null;
	private Button nextButton = null;
	private Context context = null;
	private final ActivityStack appHelper = ActivityStack.getInstance();
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_lint_alert_step6);
		context = this;
		// Registering here lets the Wi-Fi step's error dialog close this screen through
		// finishAll().
		appHelper.push(this);
		initViews();	
	}
	
	public void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);
		
		
		TextView icon = (TextView)findViewById(R.id.tv_icon);
		// The typeface is applied before the text, in the same way as step one.
		icon.setTypeface(PPApp.iconTypeface);
		// Code point from PPApp.iconTypeface; it shows only with that typeface.
		icon.setText("\uea1e");
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		@SuppressLint("NewApi") public void onClick(View v) {
			if(v == backButton) {
				finish();
			}else if(v == nextButton){
				// This leaves the numbered steps and moves into the Wi-Fi scan screen, and this
				// screen stays on the back stack.
				Intent intent = new Intent(context, 
						PPAddLintAlertWifiStep1Activity.class);
				startActivity(intent);
			}
		}
	};	
	
	
}
