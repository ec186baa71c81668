/*
 * Lets the user pick a time on hour, five-minute and am/pm wheels, plus weekdays in some modes,
 * then writes the choice into the rule model passed in and returns that model. onCreate reads the
 * request code and model from the RULE_BUNDLE extra, and initViews sets up one of three modes:
 * 2123 for one time on chosen days, 2124 for a range start with days, and any other code for a
 * range end without days. Each day click rebuilds the day names, cron day list and bit mask that
 * saveResult later reads. Save returns 2121 with the model, while Cancel and Back return 2122.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.CronFormatter;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;
import com.wheel.widget.WheelView;
import com.wheel.widget.adapters.ArrayWheelAdapter;
import com.wheel.widget.adapters.NumericWheelAdapter;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PPRuleScheduleInputActivity extends Activity  {

	/**
	 * Selects the mode in initViews and saveResult, and saveResult acts only on 2123, 2124 and
	 * 2125.
	 */
	private int m_iRequestCode;

	private Button sunButton;
	private Button monButton;
	private Button tueButton;
	private Button wedButton;
	private Button thuButton;
	private Button friButton;
	private Button satButton;

	private Context m_context = null;
	private WheelView m_wvHours = null;
	private WheelView m_wvMins = null;
	private WheelView m_wvAMPM = null;
	private View m_viewHeader = null;

	private TextView m_tvHeaderTitle = null;
    private TextView m_tvHeaderSchedule = null;
	private Button m_btnBack = null;
	private Button m_btnNext = null;

	private Calendar m_calendar = null;
    /**
     * Model received through the intent; saveResult changes its description, past text and
     * parameters in place and sends the same object back as the RULE_INFO result extra.
     */
    private PPRulePhraseModel m_RuleModel = null;
	private TextView m_tvDaysRepeat = null;

	/**
	 * Comma-separated day numbers from Sunday 1 to Saturday 7, or "*" when all seven are chosen;
	 * it stays null until a day button is clicked.
	 */
	private String strCronDays = null;
	/**
	 * Text shown for the chosen days, which is also put into the saved description.
	 */
	private String strDayNames = null;
	/**
	 * Seven '0'/'1' characters with Saturday first and Sunday last; "0000000" means no day is
	 * chosen and blocks saving in modes 2123 and 2124.
	 */
	private String dayMask = null;

    /**
     * Selected days keyed by index, 0 Sunday to 6 Saturday, each holding its button's text; the
     * click listener rebuilds every derived day string from this map.
     */
    private SparseArray<String> m_currDays;

    private String orientation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = this.getIntent();
        Bundle bundle = intent.getBundleExtra("RULE_BUNDLE");
        // Read before initViews, which branches on it.
        m_iRequestCode = bundle.getInt("requestCode");

		m_context = this;

		m_RuleModel = (PPRulePhraseModel) bundle.getSerializable("RULE_INFO");

		// The layout must be set before initViews, because its findViewById calls would otherwise
		// find nothing.
		setContentView(R.layout.rules_schedule_dialog);

		initViews();

	}

	private void initViews() {
        m_currDays = new SparseArray<String>();
		m_wvHours = (WheelView)findViewById(R.id.hour);
		m_wvMins = (WheelView)findViewById(R.id.mins);
		m_wvAMPM = (WheelView)findViewById(R.id.ampm);
		m_viewHeader = findViewById(R.id.rule_header);
		m_btnBack = (Button) m_viewHeader.findViewById(R.id.btn_rule_left1);
        m_btnNext = (Button) m_viewHeader.findViewById(R.id.btn_rule_right);
		m_tvHeaderTitle = (TextView) m_viewHeader.findViewById(R.id.tv_rule_title);
        m_tvHeaderSchedule = (TextView) findViewById(R.id.rule_schedule_text);

        m_btnBack.setVisibility(View.VISIBLE);
        m_btnBack.setText(getString(R.string.button_cancel));
        m_btnNext.setVisibility(View.VISIBLE);
        m_btnNext.setText(getString(R.string.button_save));

        m_tvDaysRepeat = (TextView) findViewById(R.id.repeat_text);

        // Hours run 1 to 12, so a wheel index is the hour minus one.
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(m_context, 1, 12, "%02d");
		hourAdapter.setItemResource(R.layout.text_view);
		hourAdapter.setItemTextResource(R.id.text);
		m_wvHours.setViewAdapter(hourAdapter);

		NumericWheelAdapter minsAdapter = new NumericWheelAdapter(m_context, 0, 59, "%02d", 5);
		minsAdapter.setItemResource(R.layout.text_view);
		minsAdapter.setItemTextResource(R.id.text);
		m_wvMins.setViewAdapter(minsAdapter);

		// Index 0 is am and 1 is pm, matching Calendar.AM_PM, so the current value can be used
		// directly as the index.
		ArrayWheelAdapter<String> ampmAdapter = new ArrayWheelAdapter<String>(this,
				new String[] { "am", "pm" });
		ampmAdapter.setItemResource(R.layout.text_view);
		ampmAdapter.setItemTextResource(R.id.text);
		m_wvAMPM.setViewAdapter(ampmAdapter);

        m_calendar = Calendar.getInstance(Locale.getDefault());
		// Calendar.HOUR runs 0 to 11, with 0 meaning 12. So 0 maps to index 11 (shown as 12), and
		// any other hour h maps to index h-1: 3 pm has HOUR 3 and selects index 2, shown as 03.
		m_wvHours.setCurrentItem(m_calendar.get(Calendar.HOUR) == 0 ? m_calendar.get(Calendar.HOUR) + 11 : m_calendar.get(Calendar.HOUR) - 1);
		// The wheel steps by 5 minutes, so its index is the minute / 5; saveResult multiplies back.
		m_wvMins.setCurrentItem(m_calendar.get(Calendar.MINUTE) / 5);
		m_wvAMPM.setCurrentItem(m_calendar.get(Calendar.AM_PM));

		m_btnBack.setOnClickListener(m_headerClickListener);
		m_btnNext.setOnClickListener(m_headerClickListener);

        // Keeps the title between the two header buttons; together with the single line and end
        // ellipsis below, a long title cannot run under them.
        RelativeLayout.LayoutParams headerCaptionLp = (RelativeLayout.LayoutParams)m_tvHeaderTitle.getLayoutParams();
        headerCaptionLp.addRule(RelativeLayout.RIGHT_OF, m_btnBack.getId());
        headerCaptionLp.addRule(RelativeLayout.LEFT_OF, m_btnNext.getId());

        m_tvHeaderTitle.setSingleLine();
        m_tvHeaderTitle.setGravity(Gravity.CENTER);
        m_tvHeaderTitle.setEllipsize(TextUtils.TruncateAt.END);
        m_tvHeaderTitle.setPadding(5, 0, 5, 0);

        // These are the defaults if Save is pressed before any day click: no days, the
        // select-a-day text, and an all-zero mask, which blocks saving in the day modes.
        strCronDays = null;
        strDayNames = getString(R.string.rule_schedule_day_select_a_day);
        dayMask = "0000000";


        if(m_iRequestCode==2123){ // single time on selected days
            m_tvHeaderTitle.setText(getString(R.string.rule_header_time_is));
            bindDayButtons();
        } else { // start or end of a time range
        	m_tvHeaderTitle.setText(getString(R.string.rule_header_time_between));
            // Only the range start picks days; on save the range end appends its time to the
            // model's existing description and never reads the day fields.
            if(m_iRequestCode==2124){
                bindDayButtons();
                m_tvHeaderSchedule.setText(getResources().getString(R.string.rule_schedule_start_text));
            }else {
                m_tvHeaderSchedule.setText(getResources().getString(R.string.rule_schedule_end_text));
                findViewById(R.id.days_layout).setVisibility(View.GONE);
                // The end time starts one 5-minute step later than in the other modes, so at 10:07
                // those show 05 (index 1) while this shows 10 (index 2).
                m_wvMins.setCurrentItem(m_calendar.get(Calendar.MINUTE) / 5 + 1);
                m_tvDaysRepeat.setVisibility(View.GONE);
            }
        }

        // These margins are raw pixels; onConfigurationChanged applies the same 20 and 2 values on
        // later rotations.
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout.LayoutParams tvScheduleTextLp = (LinearLayout.LayoutParams) m_tvHeaderSchedule.getLayoutParams();
            tvScheduleTextLp.setMargins(0, 20, 0, 0);
        } else {
            LinearLayout.LayoutParams tvScheduleTextLp = (LinearLayout.LayoutParams) m_tvHeaderSchedule.getLayoutParams();
            tvScheduleTextLp.setMargins(0, 2, 0, 0);
        }
	}

    /**
     * Resizes the header to 52dp in landscape or 54dp in portrait and resets the schedule text
     * margin, matching the values initViews picks for the starting orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LinearLayout.LayoutParams headerCtr = (LinearLayout.LayoutParams) m_viewHeader.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            headerCtr.height = AppUtils.dpToPx(this, 52.0);

            LinearLayout.LayoutParams tvScheduleTextLp = (LinearLayout.LayoutParams) m_tvHeaderSchedule.getLayoutParams();
            tvScheduleTextLp.setMargins(0, 2, 0, 0);
            orientation = "landscape";
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            headerCtr.height = AppUtils.dpToPx(this, 54.0);

            LinearLayout.LayoutParams tvScheduleTextLp = (LinearLayout.LayoutParams) m_tvHeaderSchedule.getLayoutParams();
            tvScheduleTextLp.setMargins(0, 20, 0, 0);
            orientation = "portrait";
        }
    }

	/**
	 * Back reports 2122 with no intent, the same result as the Cancel header button.
	 */
	public void onBackPressed() {
		setResult(2122);
		finish();
	}

	/**
	 * Called only in the day modes. The index given to each button is its position from Sunday 0
	 * to Saturday 6; the click listener uses it as the m_currDays key and derives cron day numbers
	 * and mask bits from it.
	 */
	private void bindDayButtons() {
		sunButton = (Button) findViewById(R.id.sun);
	    monButton = (Button) findViewById(R.id.mon);
	    tueButton = (Button) findViewById(R.id.tue);
	    wedButton = (Button) findViewById(R.id.wed);
	    thuButton = (Button) findViewById(R.id.thu);
	    friButton = (Button) findViewById(R.id.fri);
	    satButton = (Button) findViewById(R.id.sat);

	    sunButton.setOnClickListener(dayClickListener);
	    bindDayButton(sunButton, 0);
	    monButton.setOnClickListener(dayClickListener);
	    bindDayButton(monButton, 1);
	    tueButton.setOnClickListener(dayClickListener);
	    bindDayButton(tueButton, 2);
	    wedButton.setOnClickListener(dayClickListener);
	    bindDayButton(wedButton, 3);
	    thuButton.setOnClickListener(dayClickListener);
	    bindDayButton(thuButton, 4);
	    friButton.setOnClickListener(dayClickListener);
	    bindDayButton(friButton, 5);
	    satButton.setOnClickListener(dayClickListener);
	    bindDayButton(satButton, 6);
	}

	private void bindDayButton(Button btn, int index) {
		DayButtonTag tag = new DayButtonTag();
		tag.selected = false;
		tag.index = index;
		btn.setTag(tag);
	}

	/**
	 * Per-button state stored as the view tag, so one listener can serve all seven buttons.
	 */
	private static class DayButtonTag {
		boolean selected;
		int index;
	}

    /**
     * Toggles the clicked day, then rebuilds all three day fields from m_currDays rather than
     * patching them, so the result depends only on which days are now selected. For example, with
     * button texts MON and WED selected, this gives names "Mon, Wed", cron days "2,4" and mask
     * "0001010".
     */
    View.OnClickListener dayClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button btn = (Button) v;
			DayButtonTag tag = (DayButtonTag) btn.getTag();
			if (tag.selected) {
				btn.setBackgroundResource(R.drawable.icon_red_cross);
		        tag.selected = false;
		        btn.setTag(tag);
		        m_currDays.remove(tag.index);
		    } else {
		    	btn.setBackgroundResource(R.drawable.shape_btn_style);
		        tag.selected = true;
		        btn.setTag(tag);
				m_currDays.put(tag.index, btn.getText().toString());
			}
			strDayNames = "";
			strCronDays = "";
			dayMask = "";
            int counter = -1;
            // The mask is built with Saturday as its first character and Sunday as its last
			for (int i=0; i<7; i++) {
				if(m_currDays.get(i) != null) {
                    counter = i;
                    // Keeps the first character and lower-cases the rest, so button text "MON"
                    // becomes "Mon"; the button text must not be empty.
                    String strDay = m_currDays.get(i).substring(0,1) + m_currDays.get(i).substring(1).toLowerCase();
					strDayNames += strDay + ", ";
					strCronDays += (i + 1) + ",";
                    dayMask = "1" + dayMask;
				} else {
                    dayMask = "0" + dayMask;
                }
			}

            // Drops the trailing ", " and "," left by the loop; this is skipped when nothing is
            // selected, and both strings then stay empty.
            if (counter != -1) {
                strDayNames = strDayNames.substring(0, strDayNames.length() - 2);
                strCronDays = strCronDays.substring(0, strCronDays.length() - 1);
            }

            // Monday to Friday gets the workday label but keeps its explicit cron list
            // "2,3,4,5,6", while all seven days become the cron wildcard "*".
            if (dayMask.equals("0111110")) {
                strDayNames = getString(R.string.rule_schedule_workday_repeats);
                m_tvDaysRepeat.setText(String.format(getString(R.string.rule_day_repeat), strDayNames));
            } else if (dayMask.equals("1111111")) {
                strCronDays = "*";
                strDayNames = getString(R.string.rule_schedule_everyday_repeats);
                m_tvDaysRepeat.setText(String.format(getString(R.string.rule_day_repeat), strDayNames));
            }else if (dayMask.equals("0000000")) {
                m_tvDaysRepeat.setText(getString(R.string.rule_schedule_day_select_a_day));
            } else {
                m_tvDaysRepeat.setText(String.format(getString(R.string.rule_day_repeat), strDayNames));
            }

		}
	};

    OnClickListener m_headerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel returns 2122, while Save may leave the screen open if saveResult rejects the
            // input.
            switch(v.getId()) {
                case R.id.btn_rule_left1:
                    setResult(2122);
                    finish();
                    break;
                case R.id.btn_rule_right:
                    saveResult();
                    break;
            }
        }
    };

    /**
     * Converts the wheel positions to a 24-hour cron hour and minute plus a 12-hour display time,
     * then stores them in the model in the form the request code needs and finishes with 2121. If
     * no day is chosen in modes 2123 or 2124, it shows a toast and stays open.
     */
    private void saveResult(){
        DecimalFormat m_Format = new DecimalFormat("00");
        // Wheel index 0 shows hour 1
        int hrs = m_wvHours.getCurrentItem() + 1;
        String strAMPM;
        String cronArray[] = new String[3];
        // For am, 12 am becomes cron hour 0. For pm, 12 stays 12 and other hours add 12, so 3 pm
        // gives "15".
        if (m_wvAMPM.getCurrentItem() == 0) {
            strAMPM = PPApp.appContext.getString(R.string.am);
            if (hrs == 12) {
                cronArray[0] = String.valueOf("0");
            } else if (hrs == 0) {
                hrs = 1;
                cronArray[0] = String.valueOf(hrs);
            } else {
                cronArray[0] = String.valueOf(hrs);
            }
        } else {
            strAMPM = PPApp.appContext.getString(R.string.pm);
            if (hrs == 0) {
                hrs = 1;
                cronArray[0] = String.valueOf(hrs);
            } else if (hrs == 12) {
                cronArray[0] = String.valueOf(hrs);
            } else {
                cronArray[0] = String.valueOf(hrs + 12);
            }
        }
        // Turns the wheel index back into minutes; index 7 gives 35.
        int mins = m_wvMins.getCurrentItem() * 5;
        cronArray[1] = String.valueOf(mins);
        cronArray[2] = strCronDays;

        Intent result = new Intent();
        // The display keeps the 12-hour hour but shows 12 am as "00", so 12:30 am reads "00:30"
        // and 3:05 pm reads "03:05".
        String strCompTime = strAMPM.equals(PPApp.appContext.getString(R.string.am)) && hrs == 12 ? "00" : m_Format.format(hrs);
        String strMins = m_Format.format(mins);
        String strTime = strCompTime + ":" + strMins;
        List<PPRulePhraseParameterModel> parameters = m_RuleModel.getParameters();
        // Built with the day text for every mode, though case 2125 builds its own string instead.
        String newDesc = getString(R.string.schedule_str, strTime, strAMPM, strDayNames);

        switch (m_iRequestCode) {
            case 2123:
                if (dayMask.equals("0000000")) {
                    Toast.makeText(m_context, getString(R.string.rule_schedule_toast), Toast.LENGTH_LONG).show();
                } else {
                    m_RuleModel.setDesc(newDesc);
                    m_RuleModel.setPast(newDesc);
                    if (parameters != null && parameters.size() > 0) {
                        // Only the first parameter receives the cron string built from the hour,
                        // minute and day list.
                        parameters.get(0).setValue(CronFormatter.toCronString(cronArray));
                    }
                    result.putExtra("RULE_INFO", m_RuleModel);

                    setResult(2121, result);
                    finish();
                }
                break;
            case 2124:
                if (dayMask.equals("0000000")) {
                    Toast.makeText(m_context, getString(R.string.rule_schedule_toast), Toast.LENGTH_LONG).show();
                } else {
                    // Order here is zero seconds, then the chosen minute, then the 24-hour
                    // value.
                    long[] startTime = new long[3];
                    startTime[0] = 0;
                    startTime[1] = mins;
                    startTime[2] = Integer.valueOf(cronArray[0]);
                    m_RuleModel.setDesc(newDesc);
                    m_RuleModel.setPast(newDesc);
                    for (PPRulePhraseParameterModel parameter : parameters) {
                        if (parameter.getName().equals("time_start")) {
                            // The value is the start time converted by CronFormatter.toSeconds, a
                            // colon, then the mask read as binary. Saturday is bit 64 and Sunday
                            // bit 1, so Monday to Friday ("0111110") gives 62.
                            parameter.setValue((CronFormatter.toSeconds(startTime) + ":" + String.valueOf(Integer.parseInt(dayMask, 2))));
                        }
                    }
                    result.putExtra("RULE_INFO", m_RuleModel);

                    setResult(2121, result);
                    finish();
                }
                break;
            // The range end needs no days. Its time text follows whatever description the model
            // already holds, joined by the localized "and" word, and only the time_end parameter
            // is set.
            case 2125:
                long[] endTime = new long[3];
                endTime[0] = 0;
                endTime[1] = mins;
                endTime[2] = Integer.valueOf(cronArray[0]);
                String newString = getString(R.string.schedule_between_str, strTime, strAMPM);
                newString = m_RuleModel.getDesc() + " " + PPApp.appContext.getString(R.string.time_and) + " " + newString;
                m_RuleModel.setDesc(newString);
                m_RuleModel.setPast(newString);
                for (PPRulePhraseParameterModel parameter : parameters) {
                    if (parameter.getName().equals("time_end")) {
                        parameter.setValue(CronFormatter.toSeconds(endTime));
                    }
                }
                result.putExtra("RULE_INFO", m_RuleModel);

                setResult(2121, result);
                finish();
                break;
        }
    }


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
