/*
 * Asks the user how to handle a firmware update for the device named by the "deviceId" extra, and
 * sends the answer through DeviceManager. When opened with isPush, it goes straight to the date
 * panel; otherwise a confirm dialog naming the device comes first, and its Cancel closes the
 * activity. From the panel, cancelling sends status 3 with time 0, and finishing sends status 2
 * with the picked date in milliseconds, or 0 if no date was picked. Replies arrive through
 * requestHandler, which is registered only between onResume and onPause. Success for request 168
 * and any failure close the activity.
 */
package com.ixrovik.presencepro.views.notifications;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PPGCMUpgradeActivity extends AppCompatActivity implements ResponseListener
{
	/**
	 * Built with this activity as its listener, so replies reach onSuccess and onFailure.
	 */
	private final ResponseHandler requestHandler = new ResponseHandler(this);
	private final DeviceManager deviceManager    = DeviceManager.getInstance();
	
	private View usageLayout;
	private TextView dateTextView;
	private String deviceId;
	private int dayOfMonth;
	private int year;
	private int month;
	private boolean isPush;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_ppgcm_fmupgrade);
		
		this.usageLayout    = this.findViewById(R.id.layout_fm_upgrade_usage);
		this.dateTextView   = (TextView)this.findViewById(R.id.fmupgradeDateTV);
		this.deviceId       = this.getIntent().getStringExtra("deviceId");
		this.isPush         = this.getIntent().getBooleanExtra("isPush", false);
		
		// The device is looked up before the branch, but its description is used only when the
		// activity is not opened from a push.
		PPDeviceInfoModel device = this.deviceManager.getDevice(this.deviceId);
		
		if (this.isPush)
		{
			this.resetDate();
		}
		else
			this.showConfirmDialog(this.getString(R.string.set_start_date_text, device.sDescription));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The same tag is used for removal in onPause and as the request tag in both
		// putFirmwareUpdateStatus calls.
		this.deviceManager.addHandler(requestHandler, "PPGCMUpgradeActivity");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		this.deviceManager.removeHandler("PPGCMUpgradeActivity");
	}
	
	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag)
	{
		// The progress dialog shown before each request is closed whatever the reply is.
		if (CommonDialog.isProgressShowing())
			CommonDialog.dismissProgressDialog();
		
		switch (reqid)
		{
			// Only request 168 closes the activity on success; a success for any other id leaves
			// it open, while onFailure closes it for every id.
			case 168:
				Logger.debug("PPGCMUpgradeActivity", "REQ_PUT_FIRMWARE_UPDATE_STATUS SUCCESS");
				
				this.finish();
				break;
		}
	}
	
	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag)
	{
		if (CommonDialog.isProgressShowing())
			CommonDialog.dismissProgressDialog();
		
		switch (reqid)
		{
			case 168:
				Logger.debug("PPGCMUpgradeActivity", "REQ_PUT_FIRMWARE_UPDATE_STATUS FAILED", result);
			break;
		}
		
		this.finish();
	}
	
	public void onFmUpgradeCancelClicked (View view)
	{
		CommonDialog.showProgressDialog(this, false);
		this.deviceManager.putFirmwareUpdateStatus("PPGCMUpgradeActivity", this.deviceId, 3, 0L);
	}
	
	public void onFmUpgradeFinishClicked (View view)
	{
		long time = 0;
		
		// A date is sent only when the label no longer shows the not-set text that resetDate
		// writes and onDateSet replaces; otherwise time stays 0.
		if (!this.dateTextView.getText().toString().equalsIgnoreCase(this.getString(R.string.start_date_not_set)))
			time = this.getDateMillis();
		
		CommonDialog.showProgressDialog(this, false);
		this.deviceManager.putFirmwareUpdateStatus("PPGCMUpgradeActivity", this.deviceId, 2, time);
	}
	
	public void onFmUpgradeDateClicked (View view)
	{
		this.showDatePicker();
	}
	
	private void showConfirmDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_rules_big);
		builder.setTitle(this.getString(R.string.title_firmware_update));
		builder.setMessage(message);
		builder.setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				resetDate();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Seeds year, month and day with today's values, so the picker opens on the current date,
	 * while the label still reads as not set.
	 */
	private void resetDate()
	{
		Calendar calendar = Calendar.getInstance();
		this.year  = calendar.get(Calendar.YEAR);
		this.month = calendar.get(Calendar.MONTH); // index 0
		this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		
		this.dateTextView.setText(getString(R.string.start_date_not_set));
		this.usageLayout.setBackgroundResource(R.color.presence_blue);
		this.usageLayout.setVisibility(View.VISIBLE);
	}
	
	private void showDatePicker()
	{
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
			{
				// The picker's zero-based month is stored unchanged, which is the form
				// getDateMillis expects.
				PPGCMUpgradeActivity.this.year  = year;
				PPGCMUpgradeActivity.this.month = month;
				PPGCMUpgradeActivity.this.dayOfMonth = dayOfMonth;
				
				// month is zero-based, shown one-based
				PPGCMUpgradeActivity.this.dateTextView.setText(String.format("%d/%d/%d", PPGCMUpgradeActivity.this.year, PPGCMUpgradeActivity.this.month + 1, PPGCMUpgradeActivity.this.dayOfMonth));
			}
		}, year, month, dayOfMonth);
		
		dialog.show();
	}
	
	private long getDateMillis()
	{
		// The Date(int, int, int) constructor takes years counted from 1900 and a zero-based
		// month, and gives local midnight of the picked day.
		int year = this.year - 1900;
		
		Date date = new Date(year, month, dayOfMonth);
		// The formatted string is only printed; the value returned is the same millisecond count
		// as startdate.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		long startdate = date.getTime();
		
		Date dt = new Date(startdate);
		String sDateTime = sdf.format(dt);
		
		System.out.println(sDateTime);
		
		return date.getTime();
	}
}
