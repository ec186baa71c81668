/*
 * Step two of the sequence. It registers with the shared ActivityStack, and it either finishes
 * itself on Back or opens step three on Next. It keeps itself under the next screen so that Back
 * there returns here.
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

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.util.ActivityStack;

public class PPAddLintAlertStep2Activity extends Activity{
	private Button backButton = null;
	private Button nextButton = null;
	private Context context = null;
	private final ActivityStack appHelper = ActivityStack.getInstance();
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_lint_alert_step2);
		// The listener keeps this Context so it can build the Intent, because "this" inside the
		// anonymous class is the listener.
		context = this;
		appHelper.push(this);
		initViews();	
	}
	
	/**
	 * Both buttons share one listener, and onClick tells them apart by reference.
	 */
	public void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		@SuppressLint("NewApi") public void onClick(View v) {
			if(v == backButton) {
				// This finishes only this screen, and step one stays below it.
				finish();
			}else if(v == nextButton){
				Intent intent = new Intent(context, 
						PPAddLintAlertStep3Activity.class);
				startActivity(intent);
			}
		}
	};	
	
	
}
