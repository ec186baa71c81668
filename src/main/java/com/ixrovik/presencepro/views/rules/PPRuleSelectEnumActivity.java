/*
 * Shows a wheel of the choices offered by the rule's second parameter for one device, then saves
 * the chosen one into the rule model. onCreate reads the model and deviceId from the RULE_BUNDLE
 * extra and keeps parameter index 1. initViews filters that parameter's values to those whose
 * selector value equals deviceId, fills the wheel and tracks the selected name and id. Save
 * replaces the description's "____" placeholder with the name, stores the id as the parameter
 * value and returns 1112; Cancel returns 1126 and Back 2122.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseValuesModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class PPRuleSelectEnumActivity extends Activity{
	private static final String				logTag		         = PPRuleCreateActivity.class.getSimpleName();

	private View m_viewHeader = null;

	private Button m_buttonBack = null;
	private Button m_buttonNext = null;

	private WheelPicker m_wheelPicker = null;
	private TextView m_tvDescription = null;
	private LinearLayout backgroundLayout;

	private String selectedName;
	private String selectedId;
	/**
	 * Values kept for this device, in the same order as the wheel's names, so one wheel position
	 * indexes both lists.
	 */
	private List<PPRulePhraseValuesModel> values;
    private String deviceId;

	private PPRulePhraseParameterModel m_RulePhraseParameterModel = null;
    private PPRulePhraseModel m_RuleModel = null;

	private int m_iRequestCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rules_select_enum);

        Intent intent = this.getIntent();
        Bundle bundle = intent.getBundleExtra("RULE_BUNDLE");

		m_RuleModel = (PPRulePhraseModel) bundle.getSerializable("RULE_INFO");

        deviceId = bundle.getString("deviceId");

		List<PPRulePhraseParameterModel> parameters = m_RuleModel.getParameters();
		// With fewer than two parameters no parameter is kept; initViews then leaves the header
		// buttons without listeners, so only Back leaves the screen.
		if (parameters.size() > 1) {
			m_RulePhraseParameterModel = parameters.get(1);
		}

		m_iRequestCode  = bundle.getInt("requestCode");

		initViews();
	}


	private void initViews() {
		m_viewHeader = findViewById(R.id.rule_header);

		m_buttonBack = (Button) m_viewHeader.findViewById(R.id.btn_rule_left1);
		m_buttonNext = (Button) m_viewHeader.findViewById(R.id.btn_rule_right);

		m_wheelPicker = (WheelPicker) findViewById(R.id.vantage_point);
		m_tvDescription = (TextView) findViewById(R.id.rule_schedule_text);

		List<PPRulePhraseValuesModel> phraseValues = m_RulePhraseParameterModel != null ? m_RulePhraseParameterModel.getValues() : null;
		if(phraseValues != null && phraseValues.size() > 0) {
			m_buttonBack.setVisibility(View.VISIBLE);
			m_buttonBack.setText(getString(R.string.button_cancel));
			m_buttonNext.setVisibility(View.VISIBLE);
			m_buttonNext.setText(getString(R.string.button_save));

			m_buttonBack.setOnClickListener(navigationListener);
			m_buttonNext.setOnClickListener(navigationListener);

			m_tvDescription.setText(translateTitle(m_RulePhraseParameterModel.getDesc()));

			if (values == null) {
				values = new ArrayList<>();
			} else {
				values.clear();
			}

			// Only the values that belong to this device are offered
			List<String> vantages = new ArrayList<>();
			for (PPRulePhraseValuesModel value : phraseValues) {
				if (value.getSelectorValue().equals(deviceId)) {
					values.add(value);
					vantages.add(value.getName());
				}
			}
			// Preselects the first entry so Save works without touching the wheel. If no value
			// matches deviceId, both stay null and Save does nothing.
			if (vantages.size() > 0 && values.size() > 0) {
				selectedName = vantages.get(0);
				selectedId   = values.get(0).getId();
			}

			m_wheelPicker.setData(vantages);
			m_wheelPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
				@Override
				public void onItemSelected(WheelPicker picker, Object data, int position) {
					selectedName = (String) m_wheelPicker.getData().get(position);
					selectedId   = values.get(position).getId();
				}
			});

		}

		backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
		if (PPApp.settings.isDeveloperMode()) {
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
		}
	}


	/**
	 * Swaps in the localized prompt only when the text equals the English vantage-point question,
	 * ignoring case; any other text is shown as given.
	 */
	private String translateTitle(String src) {
		String transTitle = src;
		if (src.equalsIgnoreCase("Which vantage point?")) {
			transTitle = getString(R.string.rule_input_which_vantage_point);
		}
		return transTitle;
	}


	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LinearLayout.LayoutParams headerCtr = (LinearLayout.LayoutParams) m_viewHeader.getLayoutParams();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			headerCtr.height = AppUtils.dpToPx(this, 52.0);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			headerCtr.height = AppUtils.dpToPx(this, 54.0);
		}
	}

	private void saveSelection() {
		Logger.debug(logTag, "Vantage Point = ", selectedName);
		// Nothing was selectable, so the screen stays open.
		if (selectedName == null) {
			return;
		}

		String m_strDesc = m_RuleModel.getDesc();
		// Only the first "____" is replaced, and quoteReplacement keeps any $ or \ in the name
		// literal.
		m_strDesc = m_strDesc.replaceFirst("____", Matcher.quoteReplacement(selectedName));
		m_RuleModel.setDesc(m_strDesc);
		m_RulePhraseParameterModel.setValue(selectedId);

		Logger.debug(logTag, "After m_RulePropertiesModel.getDesc() = " + m_RuleModel.getDesc());

		Intent intent = new Intent();
		// The result carries requestCode 15 alongside the updated model.
		intent.putExtra("requestCode", 15);
		
		intent.putExtra("RULE_INFO", m_RuleModel);
		setResult(1112, intent);
		finish();
	}

	public void onBackPressed() {
		setResult(2122);
		finish();
	}


	OnClickListener  navigationListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Cancel reports 1126, unlike the 2122 that Back sends.
			if (v.getId() == R.id.btn_rule_left1){
				setResult(1126);
				finish();
			} else if (v.getId() == R.id.btn_rule_right) {
				saveSelection();
			}
		}
	};
	
}
