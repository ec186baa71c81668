/*
 * Shows a seek bar for choosing one numeric rule parameter and writes the chosen number back into
 * the rule phrase model it returns. onCreate reads the model, request code, icon ID and meter flag
 * from the "RULE_BUNDLE" extra; initViews takes the range from the parameters, picks which
 * parameter to edit and sets the initial bar position. Moving the bar maps progress 0..10000
 * linearly onto minValue..maxValue and shows the number. Save reads that shown text, fills the
 * model's first "____" placeholders and returns the model; cancel and back finish with their own
 * result codes and no data.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;

import java.util.List;

/**
 *  This Activity asks  a value to users.
 *  Not Duration Time but value is the value.
 */
public class PPRuleValueInputActivity extends Activity {

    private View headerView = null;
    private SeekBar seekBar = null;
    private Button cancelButton = null;
    private Button saveButton = null;
    private TextView valueText = null;
    private TextView scheduleText = null;
    /**
     * Defaults kept only when the rule has no parameters; initViews otherwise replaces both.
     */
    private int minValue = 2;
    private int maxValue = 120;
    private int initialValue = 0;
    private String iconId = null;
    private PPRulePhraseModel ruleModel = null;
    /**
     * Caller's request code: 1129 edits the second parameter, and 1128 changes the save result
     * code to 1112.
     */
    private int requestCode = 0;
    private boolean isMeter = false;

    private LinearLayout backgroundLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rules_timer_dialog);

        // The bundle must be present; a missing "RULE_BUNDLE" extra fails here.
        Bundle m_bundle = getIntent().getBundleExtra("RULE_BUNDLE");
        ruleModel = (PPRulePhraseModel) m_bundle.getSerializable("RULE_INFO");
        requestCode = m_bundle.getInt("requestCode");
        iconId = m_bundle.getString("iconId");
        isMeter = m_bundle.getBoolean("METER");
        initViews();
    }

    private void initViews() {

        headerView = findViewById(R.id.rule_header);
        cancelButton = (Button)headerView.findViewById(R.id.btn_rule_left1);
        saveButton = (Button)headerView.findViewById(R.id.btn_rule_right);
        valueText = (TextView)findViewById(R.id.minutes_text);
        scheduleText = (TextView)findViewById(R.id.rule_schedule_text);

        List<PPRulePhraseParameterModel> m_ParameterModels = ruleModel.getParameters();
        // With no parameters the buttons get no listener and the bar is not wired, so the screen
        // cannot save.
        if (m_ParameterModels != null && m_ParameterModels.size() > 0) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(getString(R.string.button_cancel));
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setText(getString(R.string.button_save));
            cancelButton.setOnClickListener(buttonListener);
            saveButton.setOnClickListener(buttonListener);

            seekBar = (SeekBar) findViewById(R.id.seekBar);
            seekBar.setOnSeekBarChangeListener(seekListener);

            // A fine 0..10000 scale decouples the bar from the value range; the secondary progress
            // fills the whole track.
            seekBar.setMax(10000);
            seekBar.setSecondaryProgress(10000);


            // A null limit on the second parameter, or no second parameter, falls back to the
            // first.
            if (m_ParameterModels.size() < 2 || m_ParameterModels.get(1).getMinValue() == null) {
                minValue = Integer.valueOf(m_ParameterModels.get(0).getMinValue());
            } else {
                minValue = Integer.valueOf(m_ParameterModels.get(1).getMinValue());
            }

            if (m_ParameterModels.size() < 2 || m_ParameterModels.get(1).getMaxValue() == null) {
                maxValue = Integer.valueOf(m_ParameterModels.get(0).getMaxValue());
            } else {
                maxValue = Integer.valueOf(m_ParameterModels.get(1).getMaxValue());
            }

            // Request 1129 edits the second parameter; other requests edit the first, or the
            // second when the first is not category 1.
            if(requestCode == 1129) {
                PPRulePhraseParameterModel m_ParameterModel = m_ParameterModels.get(1);
                scheduleText.setText(localizeDesc(m_ParameterModel.getDesc()));
                valueText.setText(m_ParameterModel.getValue());


                int m_value = Integer.valueOf(m_ParameterModel.getValue());
                int m_progress = valueToProgress(m_value);

                // setProgress fires onProgressChanged when the position changes, which rewrites
                // valueText from the progress.
                seekBar.setProgress(m_progress);
            } else {
                PPRulePhraseParameterModel m_ParameterModel = m_ParameterModels.get(0);

                if(m_ParameterModel.getCategory() != 1 && m_ParameterModels.size() > 1 ) {
                    m_ParameterModel = m_ParameterModels.get(1);
                }
                scheduleText.setText(localizeDesc(m_ParameterModel.getDesc()));
                valueText.setText(m_ParameterModel.getValue());


                int m_value = Integer.valueOf(m_ParameterModel.getValue());
                int m_progress = valueToProgress(m_value);

                seekBar.setProgress(m_progress);

            }
        }
        backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
        if(PPApp.settings.isDeveloperMode()){
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }
    }

    /**
     * Swaps a known English prompt, matched ignoring case, for its localized string; any other
     * text is returned unchanged.
     */
    private String localizeDesc(String desc) {

        if(desc.equalsIgnoreCase("How long in minutes?")) {
            desc = getString(R.string.rule_input_value_how_long_minutes);
        } else if(desc.equalsIgnoreCase("How many minutes?")) {
            desc = getString(R.string.rule_input_value_how_many_minutes);
        } else if(desc.equalsIgnoreCase("How many hours?")) {
            desc = getString(R.string.rule_input_value_how_many_hours);
        } else if(desc.equalsIgnoreCase("What temperature in degrees Celsius?")) {
            desc = getString(R.string.rule_input_value_temperature_c);
        } else if(desc.equalsIgnoreCase("What temperature in degrees Fahrenheit?")) {
            desc = getString(R.string.rule_input_value_temperature_f);
        } else if(desc.equalsIgnoreCase("What min temperature in Celsius?")) {
            desc = getString(R.string.rule_input_value_temperature_min_c);
        } else if(desc.equalsIgnoreCase("What max temperature in Celsius?")) {
            desc = getString(R.string.rule_input_value_temperature_max_c);
        } else if(desc.equalsIgnoreCase("What min temperature in Fahrenheit?")) {
            desc = getString(R.string.rule_input_value_temperature_min_f);
        } else if(desc.equalsIgnoreCase("What max temperature in Fahrenheit?")) {
            desc = getString(R.string.rule_input_value_temperature_max_f);
        } else if(desc.equalsIgnoreCase("Brightness level")) {
            desc = getString(R.string.rule_input_brightness_level);
        } else if(desc.equalsIgnoreCase("Does not send data for how many hours?")) {
            desc = getString(R.string.rule_input_gw_not_send_data);
        }

        return desc;

    }

    // Maps a value in [minValue, maxValue] onto the seek bar range 0..10000.
    private int valueToProgress(int value) {

        // Integer division truncates, so the floor adds nothing. Example with range 2..120 and
        // value 60: 58 * 10000 / 118 = 4915, plus 1 gives 4916, which onProgressChanged maps back
        // to 60.
        return (int)Math.floor((value - minValue) * 10000 / (maxValue - minValue)) + 1 ;
    }

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Inverse of valueToProgress. Example with range 2..120: progress 4916 gives 118 *
            // 4916 / 10000 = 58, plus 2 shows 60; progress 0 or 1 shows the minimum.
            int m_duration =  (int)Math.floor( ( (maxValue - minValue) * progress  / 10000 ) );
            m_duration = m_duration + minValue;
            valueText.setText(""+m_duration);
            Logger.debug("PPRuleValueController", "m_tvValue = ", valueText.getText().toString());
        }
    };

    View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch(v.getId()) {
                case R.id.btn_rule_left1: {
                    // Cancel returns 1126 with no data, leaving the model unchanged.
                    setResult(1126);
                    finish();

                    break;
                }
                case R.id.btn_rule_right: {
                    saveAndFinish();
                    break;
                }
            }
        }

    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams)headerView.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleCtr.height = AppUtils.dpToPx(this, 52.0D);
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleCtr.height = AppUtils.dpToPx(this, 54.0D);
        }
    }

    private void saveAndFinish() {
        Intent data = new Intent();
        // The shown text must parse as a whole number; it is returned both as int "duration" and
        // as string "ValueSet".
        data.putExtra("duration", Integer.parseInt( valueText.getText().toString() ));
        data.putExtra("requestCode", 1112);
        if(valueText.getText().toString() == null)
            data.putExtra("ValueSet", minValue);
        else {
            data.putExtra("ValueSet", valueText.getText().toString());
            Logger.debug("PPRuleValueInputActivity", "m_tvTime = ", valueText.getText().toString());
        }

        // Write the chosen value into the rule phrase model.
        List<PPRulePhraseParameterModel> m_Parameters = ruleModel.getParameters();
        if (m_Parameters != null && m_Parameters.size() > 0) {
            PPRulePhraseParameterModel m_ParameterModel = m_Parameters.get(0);

            // Target is the second parameter for 1129, otherwise the first category-1 parameter,
            // falling back to the first; the loop can pick a different parameter than initViews
            // when the category-1 one sits past index 1.
            if(requestCode == 1129) {
                m_ParameterModel = m_Parameters.get(1);
            } else {
                for( PPRulePhraseParameterModel param : m_Parameters ) {
                    if( param.getCategory() == 1) {
                        m_ParameterModel = param;
                        break;
                    }
                }
            }
            String tempDesc = ruleModel.getDesc();
            String tempPast = ruleModel.getPast();
            String tempValue = valueText.getText().toString();
            // Only the first "____" is filled, so a second placeholder stays. Example: "after ____
            // minutes" with 15 becomes "after 15 minutes"; the past phrase is rewritten only when
            // non-empty.
            tempDesc = tempDesc.replaceFirst("____", tempValue);
            m_ParameterModel.setValue(tempValue);
            ruleModel.setDesc(tempDesc);
            if(!StringUtils.isEmpty(tempPast)) {
                tempPast = tempPast.replaceFirst("____", tempValue);
                ruleModel.setPast(tempPast);
            }
        }
        Logger.debug("PPRuleValueInputActivity", "After m_RulePropertiesModel.getDesc() = " + ruleModel.getDesc());
        Logger.debug("PPRuleValueInputActivity", "After m_RulePropertiesModel.getPast() = " + ruleModel.getPast());
        data.putExtra("RULE_INFO", ruleModel);

        // Request 1128 returns 1112 and every other request returns 1111, both carrying the
        // updated model.
        if(requestCode == 1128) {
            setResult(1112, data);
        } else {
            setResult(1111, data);
        }
        finish();
    }

    @Override
    public void onBackPressed(){
        // Back returns 2122, distinct from the cancel button's 1126.
        setResult(2122);
        finish();
    }
}
