/*
 * Lets the user pick a time zone ID by typing a filter or tapping a row, and returns the choice to
 * the caller. On start the edit field is filled with the current zone: the "timezoneId" extra when
 * "setting_timezone" is true, otherwise the device default. Each edit reruns the text watcher,
 * which clears pickedId and rebuilds the filtered ID list and a new adapter. Tapping a row writes
 * the zone back into the field and sets pickedId after that write, because the write itself
 * triggers the watcher. Save returns pickedId or else the first filtered ID; cancel, save and the
 * clear control all go through one click listener.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.virtuoso.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PPRuleTimeZoneActivity extends Activity{
    /**
     * Result code sent back when the cancel button closes the screen.
     */
    private final int resultCancelCode = 321;

    private BaseAdapter adapter = null;
    private TextView titleView = null;
    private ListView timezoneList = null;
    private Button cancelButton = null;
    private Button saveButton = null;
    private ImageView clearIcon = null;
    private EditText timezoneInput = null;

    private View headerView = null;
    private RelativeLayout clearLayout = null;

    /**
     * Filtered zone IDs shown in the list; rebuilt on every text change and read by position in
     * the item click and save handlers.
     */
    private ArrayList<String> timezoneIds = new ArrayList<String>();
    /**
     * Zone and calendar used to format offsets; the list adapter also overwrites them for each row
     * it draws, so they can hold the last drawn row rather than the user's pick.
     */
    private TimeZone selectedZone = null;
    private Calendar selectedCalendar = null;
    private String unusedText = null;
    private String timezoneId = null;
    /**
     * ID set from a row tap or from the initial zone; null after any text edit, in which case save
     * falls back to the first filtered ID.
     */
    private String pickedId = null;
    /**
     * True when launched with the "setting_timezone" extra; it chooses the title and whether the
     * starting zone comes from the "timezoneId" extra.
     */
    private boolean fromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rules_timezone);

        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Adjusts the header height in place: 52 dp in landscape, 54 dp in portrait; any other
        // orientation value leaves it unchanged.
        RelativeLayout.LayoutParams titleCtr = (RelativeLayout.LayoutParams)headerView.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleCtr.height = AppUtils.dpToPx(this, 52.0D);
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleCtr.height = AppUtils.dpToPx(this, 54.0D);
        }
    }

    private void initViews() {
        Bundle bundle = getIntent().getExtras();
        // Extras are read only when a bundle exists; otherwise fromSettings stays false and the
        // device default zone is shown.
        if(bundle != null) {
            fromSettings=getIntent().getBooleanExtra("setting_timezone",false);
            timezoneId = getIntent().getStringExtra("timezoneId");
        }

        headerView = findViewById(R.id.rule_header);
        cancelButton = (Button)headerView.findViewById(R.id.btn_rule_left1);
        saveButton = (Button)headerView.findViewById(R.id.btn_rule_right);
        titleView = (TextView)headerView.findViewById(R.id.tv_rule_title);

        timezoneInput = (EditText)findViewById(R.id.TextView1);
        timezoneList = (ListView)findViewById(R.id.lv_timezones);

        clearLayout = (RelativeLayout) findViewById(R.id.layout_name_cancel);
        clearLayout.setOnClickListener(clickListener);

        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(getString(R.string.button_cancel));
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(getString(R.string.button_save));
        cancelButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        timezoneList.setOnItemClickListener(itemClickListener);
        // Registered before showCurrentTimeZone sets the text, so the initial text already runs
        // the filter and fills the list.
        timezoneInput.addTextChangedListener(textWatcher);
        if(fromSettings) {
            titleView.setText(getResources().getString(R.string.change_timezone));
        } else {
            titleView.setText(getResources().getString(R.string.rule_timezone));
        }


        // Keep the title placed between the header buttons.
        RelativeLayout.LayoutParams m_headerPara = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
        m_headerPara.addRule(RelativeLayout.RIGHT_OF, cancelButton.getId());
        m_headerPara.addRule(RelativeLayout.LEFT_OF, saveButton.getId());
        titleView.setPadding(10,0,10,0);
        titleView.setLayoutParams(m_headerPara);

        showCurrentTimeZone();
    }


    private void showCurrentTimeZone() {

        if(fromSettings) {
            // TimeZone.getTimeZone yields GMT for an ID it does not recognize, so an unknown extra
            // shows GMT.
            selectedZone = TimeZone.getTimeZone(timezoneId);
        } else {
            selectedZone = TimeZone.getTimeZone(TimeZone.getDefault().getID());
        }
        selectedCalendar = GregorianCalendar.getInstance(selectedZone);

        // Offset at the current instant, including daylight saving. Example for -12600000 ms:
        // hours -3 formats as 03, minutes -210 % 60 = -30 formats as 30, and the sign gives
        // "-03:30".
        int m_millisecondsDiff = selectedZone.getOffset(selectedCalendar.getTimeInMillis());
        String m_hour = String.format("%02d:%02d", Math.abs(m_millisecondsDiff / 3600000), Math.abs((m_millisecondsDiff / 60000) % 60));
        m_hour = (m_millisecondsDiff >= 0 ? "+" : "-") + m_hour;

        String m_sTimezone = selectedZone.getID() + " - UTC " + m_hour;
        // Setting the text fires the watcher, which clears pickedId and filters by the text before
        // " - ", so pickedId is assigned only afterwards.
        timezoneInput.setText(m_sTimezone);
        timezoneInput.setSelection(m_sTimezone.length());
        pickedId = selectedZone.getID();

    }

    TextWatcher textWatcher= new TextWatcher() {
        int beforeCount = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Records how many characters the pending edit replaces, so afterTextChanged can
            // detect a single-character deletion or replacement.
            this.beforeCount = count;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit drops a prior pick, and the list is rebuilt from all available IDs each
            // time.
            pickedId = null;
            timezoneIds.clear();
            String[] m_Timezone = TimeZone.getAvailableIDs();
            for(int i = 0; i < m_Timezone.length; i++) {
                String m_sTimezone = s.toString();
                if(!TextUtils.isEmpty(m_sTimezone)) {
                    // Only the part before the first "-" is used as the filter, so "Europe/Berlin
                    // - UTC +01:00" filters by "Europe/Berlin"; typed text with a dash is cut
                    // there too. Matching is a case-insensitive substring test, and empty text
                    // matches every ID.
                    if(m_sTimezone.contains("-")) {
                        m_sTimezone = m_sTimezone.substring(0, m_sTimezone.indexOf("-")).trim();
                    }
                }
                if(m_Timezone[i].toLowerCase().contains(m_sTimezone.toLowerCase())) {
                    timezoneIds.add(m_Timezone[i]);
                }
            }
            // A new adapter is built per edit, sharing the timezoneIds list.
            adapter = new TimeZoneAdapter(PPRuleTimeZoneActivity.this, timezoneIds);
            timezoneList.setAdapter(adapter);

            // Hides save when the edit replaced exactly one character, such as a single backspace;
            // a row tap shows it again.
            if(beforeCount == 1 && saveButton.getVisibility() == View.VISIBLE) {
                saveButton.setVisibility(View.INVISIBLE);
            }

        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The ID is read before setText below, because setText reruns the filter and replaces
            // timezoneIds.
            selectedZone = TimeZone.getTimeZone(timezoneIds.get(position).toString());
            selectedCalendar = GregorianCalendar.getInstance(selectedZone);

            int m_millisecondsDiff = selectedZone.getOffset(selectedCalendar.getTimeInMillis());
            String m_hour = String.format("%02d:%02d", Math.abs(m_millisecondsDiff / 3600000), Math.abs((m_millisecondsDiff / 60000) % 60));
            m_hour = (m_millisecondsDiff >= 0 ? "+" : "-") + m_hour;

            String m_Timezone = selectedZone.getID() + " - UTC " + m_hour;
            timezoneInput.setText(m_Timezone);
            timezoneInput.setSelection(m_Timezone.length());
            // Assigned after setText, whose watcher cleared pickedId and may have hidden save,
            // hence the re-show next.
            pickedId = selectedZone.getID();

            saveButton.setVisibility(View.VISIBLE);
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.layout_name_cancel:
                    // Clearing the text runs the watcher with empty input, so the list shows every
                    // ID.
                    timezoneInput.setText("");
                    if(saveButton.getVisibility() == View.VISIBLE) {
                        saveButton.setVisibility(View.INVISIBLE);
                    }
                    break;

                case R.id.btn_rule_left1: {
                    // To Cancel Button
                    setResult(resultCancelCode);
                    finish();
                    break;
                }
                case R.id.btn_rule_right: {
                    // To Save Button
                    if (timezoneIds.isEmpty()) {
                        break;
                    }
                    Intent data = new Intent();
                    // Returns the tapped or initial zone, or else the first ID matching the typed
                    // text, under result code 2124.
                    data.putExtra("TIMEZONE", pickedId != null ? pickedId : timezoneIds.get(0).toString());
                    setResult(2124, data);
                    finish();

                    break;
                }
            }
        }
    };

    /**
     * Draws each ID with its current UTC offset and a background by position: rounded all round
     * for a lone row, rounded top for the first, rounded bottom for the last, plain for the rest.
     */
    private class TimeZoneAdapter extends BaseAdapter {

        ArrayList<String> timezones = new ArrayList<String>();
        LayoutInflater inflater;

        @Override
        public Object getItem(int i) {
            return getTimeZoneIdAt(i);
        }

        public TimeZoneAdapter(Context context, ArrayList<String> array) {
            inflater = LayoutInflater.from(context);
            this.timezones = array;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports ID 0; the handlers use the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.layout_simple_list, null);
                viewHolder.label = (TextView) view.findViewById(R.id.tv_timezone);
                view.setTag(viewHolder);

            } else
                viewHolder = (ViewHolder) view.getTag();

            // Writes the activity's selectedZone and selectedCalendar fields, not locals.
            selectedZone = TimeZone.getTimeZone(timezones.get(position));
            selectedCalendar = GregorianCalendar.getInstance(selectedZone);

            int m_millisecondsDiff = selectedZone.getOffset(selectedCalendar.getTimeInMillis());
            String m_hour = String.format("%02d:%02d", Math.abs(m_millisecondsDiff / 3600000), Math.abs((m_millisecondsDiff / 60000) % 60));
            m_hour = (m_millisecondsDiff >= 0 ? "+" : "-") + m_hour;
            viewHolder.label.setText(selectedZone.getID() + " - UTC " + m_hour);
            if(timezones.size() == 1 )
                viewHolder.label.setBackgroundResource(R.drawable.bg_round_rect);
            else if(position == 0)
                viewHolder.label.setBackgroundResource(R.drawable.bg_round_top);
            else if(position == timezones.size()-1)
                viewHolder.label.setBackgroundResource(R.drawable.bg_round_bottom);
            else
                viewHolder.label.setBackgroundResource(R.drawable.bg_rect);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // The four types follow the same position cases as the backgrounds in getView.
            if(timezones.size() == 1 )
                return 0;
            else if(position == 0)
                return 1;
            else if(position == timezones.size()-1)
                return 2;
            else
                return 3;

        }

        @Override
        public int getCount() {
            return timezones.size();
        }

        public String getTimeZoneIdAt(int pos) {
            return timezones.get(pos);
        }

        class ViewHolder {
            public TextView label = null;
        }
    }
}
