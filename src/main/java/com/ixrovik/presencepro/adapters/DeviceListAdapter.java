/*
 * Renders a mixed list of smart-home devices and group headers, and turns taps and control changes
 * on each row into device commands. getView picks one of two row layouts by the separator flag,
 * reuses a ViewHolder kept in the view's tag, and then branches on the numeric device type to read
 * name/value parameters into text, toggles and seek bars. Listeners created during binding hold
 * the row's item and holder; they send commands through the DeviceManager singleton with
 * managerTag, mark a command as pending in PPApp.settings, and record the previous timestamp.
 * Deletion is split: a row or header button records selectedPosition and opens a dialog, and
 * deleteClickListener later removes that item when the user confirms.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.devices.DevicesFragment;
import com.ixrovik.presencepro.robot.BluetoothRobotManager;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StringUtils;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.camera.PPLocalViewerActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceOptionActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.ixrovik.presencepro.views.devices.PPGateWayVideoActivity;
import com.ixrovik.presencepro.views.devices.PPPresenceGatewayInformationActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAmtkIPCameraViewerActivity;
import com.ixrovik.presencepro.views.ipcamera.PPIPCameraViewerActivity;
import com.ixrovik.presencepro.widget.imageloader.ImageLoader;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ArrayAdapter for the device screen whose data lives in the devices list. That is the same list
 * object given to the superclass, so getCount, getItem and getView all read it directly.
 */
public class DeviceListAdapter extends ArrayAdapter {
	
	private static final String TAG = DeviceListAdapter.class.getSimpleName();
	
	/**
	 * Used to inflate rows, look up strings, start activities and show dialogs; the constructor
	 * requires it to be a PresenceActivity.
	 */
	private Context context;
	
	/**
	 * Read once in the constructor; the web-view click path compares it with
	 * ICE_CREAM_SANDWICH_MR1 to pick a base URL for device type 15.
	 */
	private int sdkVersion;

	/**
	 * Starts as null and is only read in getView after a null check, so own-camera rows fall back
	 * to the normal camera icon while it is unset.
	 */
	private BluetoothRobotManager robotManager = null;
	private final DeviceManager deviceService = DeviceManager.getInstance();
	private final ConfigManager settingsStore = ConfigManager.getInstance();
	
	/**
	 * Set after a switch or level command from PPApp.settings.getTimeStamp and only logged here as
	 * the "previous time stamp"; each new command overwrites it.
	 */
	private String lastCommandTimeStamp = null;
	private String lastMotionTimeStamp = null;
	/**
	 * Prefixed to every energy amount shown on power rows, e.g. "€" + "14.61"; taken from AppUtils
	 * at construction and replaceable through setCurrencySymbol.
	 */
	private String currencySymbol = null;
	/**
	 * Shared by all thermostat rows: each bind of a thermostat in cool or heat mode sets it, which
	 * is why the seek-bar listener copies it into a local before the next row is bound.
	 */
	private String setpointName = null;
	public ImageLoader imageLoader;
	/**
	 * Starts at 1 and grows by one each time an edit-mode row is bound; it only feeds a log line.
	 */
	private int editCount;
	/**
	 * Index into devices that deleteClickListener removes on confirmation; written by the delete
	 * buttons' click handlers and 0 until then.
	 */
	private int selectedPosition = 0;
	/**
	 * When true, rows lose their click handler, switches are hidden and offline devices show a
	 * delete button; it only takes effect on the next getView.
	 */
	private boolean editMode = false;
	private boolean tedDeleted = false;
	private boolean pendingFlag = false;
	
	/**
	 * Handler of the hosting PresenceActivity, used by openGatewayVideo to send message 1 after
	 * starting the video screen.
	 */
	private Handler handler = null;
	
	private List<PPDeviceInfoModel> devices;
	/**
	 * Passed as the first argument to every DeviceManager call here (deleteDevice, setParameter,
	 * sendCommand).
	 */
	private String managerTag = null;
	/**
	 * Confirmation handler shared by the row delete button and the separator delete button; only
	 * BUTTON_POSITIVE does anything, so any other button leaves the list untouched.
	 */
	DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE: {
                    // Guards against an empty list; devices.get(selectedPosition) would throw
                    // IndexOutOfBoundsException otherwise.
                    if(devices.size() > 0) {
                    	CommonDialog.showProgressDialog(context, false);
                    	// selectedPosition was set by the delete button that opened the dialog, so
                    	// the item removed is the one whose button the user pressed.
                    	PPDeviceInfoModel device = devices.get(selectedPosition);
                    	// The item leaves the local list first, then the delete request is issued
                    	// with its id, so the list no longer holds it whatever deleteDevice does
                    	// next.
                    	devices.remove(device);
						deviceService.deleteDevice(managerTag, device.sDeviceId);
						// Device types 1000 to 1005 inclusive raise tedDeleted, so a delete from
						// that range is remembered on the adapter.
						if(device.nDeviceType >= 1000 && device.nDeviceType <= 1005) {
							Logger.debug("TED_delete", "BUTTON_POSITIVE Delete ted with gateway device type = " + device.nDeviceType);
							
							tedDeleted = true;
						}
						Logger.debug("PPDeviceListAdapter", "m_nItem= " + selectedPosition);
                    }
                    // Dismissed only on the positive path.
                    dialog.dismiss();
                    break;
                }
            }
        }
    };
	
	@Override
	public Object getItem(int position) {
		// Returns the PPDeviceInfoModel from devices instead of relying on the superclass lookup.
		return getDevice(position);
	}

	/**
	 * Takes the list by reference; changes the adapter makes (deletion) and changes the caller
	 * makes to the same list are both seen by getCount and getView.
	 */
	public DeviceListAdapter(Context context, int textViewResourceId, List<PPDeviceInfoModel> objects, String tag ) {
		super(context, textViewResourceId, objects);
		this.context = context;
		imageLoader = new ImageLoader(this.context);
		editCount = 1;
		// Precondition: context must be a PresenceActivity, otherwise this cast throws
		// ClassCastException and the adapter is never built.
		handler = ((PresenceActivity)this.context).getHandler();
		this.sdkVersion = Build.VERSION.SDK_INT;
		this.devices = objects;
		this.managerTag = tag;
		// Default symbol, overridden later by setCurrencySymbol if the caller provides one.
		this.currencySymbol = AppUtils.getCurrencySymbol();
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Separator rows report disabled, so the ListView does not treat header taps as item
		// clicks or highlight them.
		return !devices.get(position).bSeparator;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must match the values returned by getItemViewType (0 for devices, 1 for separators) so
		// the ListView keeps a separate recycle pool per layout.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// A recycled convertView therefore always comes from the same layout, which is what lets
		// getView read holder fields of only that layout.
		return devices.get(position).bSeparator ? 1 : 0;
	}
	
	@Override
	public void clear() {
		super.clear();
	}
	
	@Override
	public int getCount() {
		// Reads devices rather than the superclass count; both point to the same list here.
		return devices.size();
	}
	
	public PPDeviceInfoModel getDevice(int position) {
		return devices.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when items are removed.
		return position;
	}
	
	/**
	 * No refresh is triggered; the caller must ask the list to redraw for rows to switch mode.
	 */
	public void setEditMode(boolean flag) {
		this.editMode = flag;
	}
	
	public void setCurrencySymbol(String symbol) {
		this.currencySymbol = symbol;
	}
	
	/**
	 * Binds one row. The layout is created only when convertView is null; otherwise the holder
	 * from the tag is rebound. Because views are recycled, each branch must reset every visibility
	 * it depends on, which is why defaults are applied first and the helpers set status, sensor,
	 * switch and icon state together. Any exception during binding is printed and the partly bound
	 * view is still returned.
	 */
	@Override
	public View getView(final int position,  View convertView,  ViewGroup parent) {
		
		final ViewHolder holder;
		View v = convertView;
		
		// Chosen before inflation so the layout and the holder fields match the recycle pool the
		// view came from.
		final int type = getItemViewType(position);
		final PPDeviceInfoModel item = getDevice(position);
		
		// A new holder is filled only for the first use of a view; later calls reuse it from the
		// tag.
		if(convertView == null) {
			holder = new ViewHolder();
			
			switch(type) {
			// TYPE ITEM
			case 0:
				LayoutInflater li_type_item = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so layout parameters of the root come from the
				// ListView rather than the XML.
				v = li_type_item.inflate(R.layout.device_list_row, null);

				// Set only when the holder is created; a recycled holder keeps the position of its
				// first row, so code below uses the method's position argument instead.
				holder.position = position;
				holder.locationView = (TextView) v.findViewById(R.id.tv_location);
				holder.statusView = (TextView) v.findViewById(R.id.tv_status);
				holder.sensorStatusView = (TextView) v.findViewById(R.id.tv_sensor_status);
				holder.iconView = (TextView)v.findViewById(R.id.iv_cam_thumbnail);
				// The icon is drawn as a glyph from PPApp.iconTypeface, so icons are set with
				// setText rather than images.
				holder.iconView.setTypeface(PPApp.iconTypeface);
				holder.arrowView = (ImageView) v.findViewById(R.id.iv_arrow);
				holder.deleteButton = (Button) v.findViewById(R.id.btn_delete);
				holder.switchButton = (ToggleButton) v.findViewById(R.id.tb_on_off);
				holder.levelSeekBar = (SeekBar) v.findViewById(R.id.sb_device);
				holder.thermostatLayout = (RelativeLayout) v.findViewById(R.id.rl_thermostat);
				holder.targetDegreeView = (TextView) v.findViewById(R.id.tv_target_degree);
				holder.targetModeView = (TextView) v.findViewById(R.id.tv_target_mode);
				holder.targetSeekBar = (SeekBar) v.findViewById(R.id.sb_target_control);
				break;
			// TYPE SEPARATOR
			case 1:
				LayoutInflater li_type_separator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li_type_separator.inflate(R.layout.common_list_seperator, null);

				holder.separatorTitleView = (TextView) v.findViewById(R.id.tv_separator_title);
				holder.lastConnectedView = (TextView) v.findViewById(R.id.tv_last_connected);
				holder.gatewayDescView = (TextView) v.findViewById(R.id.tv_gateway_desc);
				holder.gatewayListLayout = (RelativeLayout) v.findViewById(R.id.ll_gateway_list);
				holder.connectedTimeLayout = (RelativeLayout) v.findViewById(R.id.ll_gateway_connected_time);
				holder.deleteDeviceButton = (Button) v.findViewById(R.id.btn_delete_device);

				// The separator layout reuses the iv_cam_thumbnail id, but here it fills
				// separatorIconView, not iconView.
				holder.separatorIconView = (TextView)v.findViewById(R.id.iv_cam_thumbnail);
				holder.separatorIconView.setTypeface(PPApp.iconTypeface);
				break;
			}

			// Stored so later calls for this recycled view skip all findViewById lookups.
			v.setTag(holder);
		}else {
			holder = (ViewHolder) v.getTag();
		}

		// Covers every parse in the branches below; for example a non-numeric "power" value makes
		// Float.parseFloat throw and the rest of the row's binding is skipped.
		try {

			if (type == 0) {
				// Hidden by default; only the 10036 branch shows it again through bindSwitchRow.
				holder.levelSeekBar.setVisibility(View.GONE);

				RelativeLayout rlBackground = (RelativeLayout) v.findViewById(R.id.rl_row_layout);

				// Last row or a row followed by a separator gets the bottom background. The ||
				// short-circuits, so getItemViewType(position + 1) is never called for the last
				// position, where devices.get would throw.
				if((position == getCount() -1) || (getItemViewType(position + 1) == 1)){
					rlBackground.setBackgroundResource(R.drawable.list_bg_bottom);
				}else {
					rlBackground.setBackgroundResource(R.drawable.list_bg);
				}

				// Reset because a recycled view may come from a thermostat row; only the 10037
				// branch with mode "3" or "4" shows it again.
				setThermostatVisible(holder, false);

				if (devices.size() > 0) {

					// Rows with device type 0 get no type-specific binding but still go through
					// the delete, click and edit-mode steps below.
					if(item.nDeviceType != 0) {

						// While DevicesFragment.busy is set, switches are disabled and drawn at
						// half opacity.
						if(DevicesFragment.busy) {
							holder.switchButton.setEnabled(false);
							holder.switchButton.setAlpha(0.5f);
						}else {
							holder.switchButton.setEnabled(true);
							holder.switchButton.setAlpha(1.0f);
						}

						// Reset to visible because the 10031 branch hides it and the view may be
						// reused.
						holder.locationView.setVisibility(View.VISIBLE);

						// Camera types 21, 23 and 24 are bound in the else branch
						if (item.nDeviceType != 21 && item.nDeviceType != 24 && item.nDeviceType != 23) {

							if(holder.locationView != null) {
								// Default label; replaced by sDescription only when that is
								// non-null and non-empty.
								holder.locationView.setText(context.getString(R.string.unnamed_device));

								if (item.sDescription != null && ! item.sDescription.equals("")) {
									holder.locationView.setText(item.sDescription);
								}
							}

							// The glyph text comes from DeviceManager by type; camera types set
							// theirs in bindDeviceIcon instead.
							String icon = deviceService.getDeviceIcon(item.nDeviceType);
							holder.iconView.setText(icon);

							if (item.nDeviceType == 2012 || item.nDeviceType == 2013
									|| item.nDeviceType == 15 || item.nDeviceType == 10035) {

								// Only connected switchable plugs read parameters and get a switch
								// listener; offline ones only show firmware and last-connected
								// text.
								if (item.bConnected) {
									// Holds the last outletStatus value seen in this loop; it
									// stays empty if no such parameter came before.
									String sOutlet = "";

									Logger.debug(TAG, "sDeviceId = " + item.sDeviceId);
									if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {

										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											String sName = currDPIModel.getName();

											// Types 2012, 2013 and 15 use "ON"/"OFF"; 10035 uses
											// "1"/"0". Any other value leaves the switch
											// unchecked.
											if(sName.equals("outletStatus")) {
												sOutlet = currDPIModel.getValue();
												Logger.debug(TAG, "    name = " + currDPIModel.getName() + "value = " + sOutlet);
												if(item.nDeviceType == 10035) {
													if(sOutlet.equals("1")) {
														holder.switchButton.setChecked(true);
													}else {
														holder.switchButton.setChecked(false);
													}
												}else {
													if(sOutlet.equals("ON")) {
														holder.switchButton.setChecked(true);
													}else {
														holder.switchButton.setChecked(false);
													}
												}

												// Connected, with the switch visible and the plain
												// status line rather than the sensor line.
												bindStatusViews(holder, true, true, false);
											}

											// bOn is decided from sOutlet, so it is true only when
											// an outletStatus parameter appeared earlier in the
											// list; if "power" comes first, the row shows the zero
											// energy text.
											if(sName.equals("power")) {
												Boolean bOn = false;

												if(item.nDeviceType == 10035) {
													bOn = sOutlet.equals("1");
												}else {
													bOn = sOutlet.equals("ON");
												}
												String sWatt = currDPIModel.getValue();
												// A non-numeric value throws NumberFormatException
												// here, which ends the row's binding in the outer
												// catch.
												Float fWatt = Float.parseFloat(sWatt);

												if(bOn) {
													Logger.debug(TAG, "On status device Id = " + item.sDeviceId +" sWatt = " + sWatt);
												} else {
													Logger.debug(TAG, "Off status device Id = " + item.sDeviceId +" sWatt = " + sWatt);
												}

												// Without a billing rate the row always shows
												// currency plus "0" and "0" watts, even when the
												// plug is on.
												if(deviceService.getBillingInfo().getBillingRateValue() != null) {
													// Rate times 730.484 times kilowatts. Example: rate
													// "0.2" and "100" watts gives 0.2 × 730.484 × 0.1 =
													// 14.60968.
													Float fKwattHoursPerMonth = (float) (Float.valueOf(Float.parseFloat(deviceService.getBillingInfo().getBillingRateValue())) * 730.484 * (fWatt / 1000.0));

													// Up to two decimals with no trailing zeros:
													// 14.60968 prints as "14.61" and 5.0 as "5".
													DecimalFormat df = new DecimalFormat("###.##");
													if(bOn) {
														String energyValue = context.getString(R.string.status_energy_value, currencySymbol + df.format(fKwattHoursPerMonth), sWatt);

														holder.statusView.setText(energyValue);

														Logger.debug(TAG, "device ON");
													} else {
														// An off plug shows zero cost and zero watts
														// regardless of the reported power value.
														String energyValue = context.getString(R.string.status_energy_value, currencySymbol + "0", "0");

														holder.statusView.setText(energyValue);

														Logger.debug(TAG, "device OFF");
													}
												} else {
													String energyValue = context.getString(R.string.status_energy_value, currencySymbol + "0", "0");

													holder.statusView.setText(energyValue);
												}

												bindStatusViews(holder, true, true, false);
											}

											// The value is stored per device id in PPApp.settings,
											// whether or not the row shows it.
											if(sName.equals("firmware")) {
												String sFirmware = currDPIModel.getValue();
												PPApp.settings.setFirmwareVersion(item.sDeviceId, sFirmware);
												Logger.debug(TAG, "Firmware=" + sFirmware);
												bindStatusViews(holder, true, false, false);
											}
										}
									}

									// Repeated after the parameter loop, so the final enabled
									// state follows DevicesFragment.busy.
									if(DevicesFragment.busy) {
										holder.switchButton.setEnabled(false);
										holder.switchButton.setAlpha(0.5f);
									}else {
										holder.switchButton.setEnabled(true);
										holder.switchButton.setAlpha(1.0f);
									}

									// The listener captures this holder and item; if the view is
									// later reused for another row, a new listener replaces this
									// one on the next bind.
									final ViewHolder rowHolder = holder;
									holder.switchButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Logger.debug(TAG, "swithching m_isNetworking = " + DevicesFragment.busy);

											// Disabled as soon as it is tapped; it is only enabled
											// again by a later bind that finds
											// DevicesFragment.busy false.
											rowHolder.switchButton.setEnabled(false);
											rowHolder.switchButton.setAlpha(0.5f);

											// A ToggleButton has already flipped its checked state
											// when onClick runs, so isChecked is the state the
											// user asked for.
											if (rowHolder.switchButton.isChecked()) {
												if (devices.size() > 0) {
													// Marked pending before the request is sent, so
													// other code reading the flag sees the command as in
													// flight.
													PPApp.settings.setCommandPending(true);

													rowHolder.statusView.setText(context.getString(R.string.status_switch_on));
													if(item.nDeviceType == 10035) {
														// The same "1"/"0" versus "ON"/"OFF" split used when
														// reading outletStatus is used when writing it.
														deviceService.setParameter(managerTag, "outletStatus", "1", item.sDeviceId);
													}else {
														deviceService.setParameter(managerTag, "outletStatus", "ON", item.sDeviceId);
													}

													// Read after setParameter and stored as the previous
													// timestamp for outletStatus.
													lastCommandTimeStamp = PPApp.settings.getTimeStamp("outletStatus");
													Logger.debug(TAG, "Previous time stamp = " + lastCommandTimeStamp);
												}
											} else {
												if (devices.size() > 0) {
													PPApp.settings.setCommandPending(true);

													rowHolder.statusView.setText(context.getString(R.string.status_switch_off));
													if(item.nDeviceType == 10035) {
														deviceService.setParameter(managerTag, "outletStatus", "0", item.sDeviceId);
													}else {
														deviceService.setParameter(managerTag, "outletStatus", "OFF", item.sDeviceId);
													}

													lastCommandTimeStamp = PPApp.settings.getTimeStamp("outletStatus");
													Logger.debug(TAG, "Previous time stamp = " + lastCommandTimeStamp);
												}
											}
										}
									});

								} else {
									// An offline plug still stores its firmware version; the same
									// offline status binding is also done after the loop so it
									// applies even without parameters.
									if (item.getDeviceParameters() != null) {
										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											if (currDPIModel.getName().equals("firmware")) {
												String sFirmware = currDPIModel.getValue();
												PPApp.settings.setFirmwareVersion(item.sDeviceId, sFirmware);
												Logger.debug(TAG, "Firmware=" + sFirmware);

												bindStatusViews(holder, false, false, false);
												bindOfflineStatus(holder, position, context);
											}
										}
									}

									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType == 200) {
								// Shows a fixed "connected" text when online and the
								// last-connected time otherwise.
								if (item.bConnected) {
									holder.statusView.setText(context.getString(R.string.connected));
									bindStatusViews(holder, true, false, false);
								} else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType == 10031) {
								// This type hides the location line entirely, so its row shows
								// only the status.
								holder.locationView.setVisibility(View.GONE);
								if (item.bConnected) {
									holder.statusView.setText(context.getString(R.string.green_gateway_connected));
									bindStatusViews(holder, true, false, false);

								} else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if ((item.nDeviceType >= 1000 && item.nDeviceType <= 1005)
									|| item.nDeviceType == 1100) {
								// Each "power" parameter overwrites the status text using the same
								// formula as the plugs, without checking an on/off state; a null
								// parameter list shows plain "connected".
								if (item.bConnected) {
									if (item.getDeviceParameters() != null) {
										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											if (currDPIModel.getName().equals("power")) {
												String sWatt = currDPIModel.getValue();
												Float fWatt = Float.parseFloat(sWatt);
												Logger.debug("PPDeviceListActivity", " device Id = " + item.sDeviceId +" sWatt = " + sWatt );

												if(deviceService.getBillingInfo().getBillingRateValue() != null) {
													Float fKwattHoursPerMonth = (float) (Float.valueOf(Float.parseFloat(deviceService.getBillingInfo().getBillingRateValue())) * 730.484 * (fWatt / 1000.0));

													DecimalFormat df = new DecimalFormat("###.##");

													String energyValue = context.getString(R.string.status_energy_value, currencySymbol + df.format(fKwattHoursPerMonth), sWatt);

													holder.statusView.setText(energyValue);
												} else {
													String energyValue = context.getString(R.string.status_energy_value, currencySymbol + "0", "0");

													holder.statusView.setText(energyValue);
												}
											}
										}
									}else{
										holder.statusView.setText(context.getString(R.string.connected));
									}

									bindStatusViews(holder, true, false, false);

								} else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType == 10017) {
								// The sensor line is filled only when a "waterLeak" parameter
								// exists; with no parameters the views keep the defaults from
								// earlier binds.
								if (item.bConnected) {
									if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											if (currDPIModel.getName().equals("waterLeak")) {
												String sIsLeak = currDPIModel.getValue();
												setSensorVisibility(holder, true );

												// Only the exact string "true" counts as wet; every
												// other value, including "TRUE", shows dry.
												if (sIsLeak.equals("true")) {
													holder.sensorStatusView.setText(context.getString(R.string.status_water_leak_wet));
												}
												else {
													holder.sensorStatusView.setText(context.getString(R.string.status_water_leak_dry));
												}

												bindStatusViews(holder, true, false, true);
											}
										}
									}
								}
								else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType == 10014) {
								if (item.bConnected) {
									if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											// Reads "doorStatus"; only "true" shows open, anything
											// else shows closed.
											if (currDPIModel.getName().equals("doorStatus")) {
												String sIsOpen = currDPIModel.getValue();
												setSensorVisibility(holder, true);

												if (sIsOpen.equals("true")) {
													holder.sensorStatusView.setText(context.getString(R.string.status_entry_open));
												}else {
													// setText with a resource id shows the same string
													// as the getString call in the other branch.
													holder.sensorStatusView.setText(R.string.status_entry_closed);
												}

												bindStatusViews(holder, true, false, true);
											}
										}
									}
								} else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType == 10032 || item.nDeviceType == 10033) {
								// Temperature text depends on the user's unit setting; if it is
								// neither "C" nor "F", no text is set but the row is still marked
								// as a sensor row.
								if (item.bConnected) {
									if (item.getDeviceParameters() != null) {
										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											if (currDPIModel.getName().equals("degC")) {
												if(settingsStore.getValue("ppc.api.user-temperature") != null
														&& settingsStore.getValue("ppc.api.user-temperature").equals("C")) {
													setSensorVisibility(holder, true );
													Float fDegC = Float.parseFloat(currDPIModel.getValue());
													// One decimal with the default locale; e.g. 21.456
													// becomes "21.5", or "21,5" in locales using a
													// comma.
													String strDegC = String.format("%.1f", fDegC);

													// Replaces a locale decimal comma so the reading
													// always uses a dot.
													strDegC = strDegC.replace(",", ".");

													holder.sensorStatusView.setText(strDegC + "°C");
												}else if(settingsStore.getValue("ppc.api.user-temperature") != null
														&& settingsStore.getValue("ppc.api.user-temperature").equals("F")) {
													setSensorVisibility(holder, true );
													// Converted from the Celsius parameter: 20 °C gives
													// 20 × 9 / 5 + 32 = 68.0, shown as "68.0°F".
													Float fDegF = (float) (Float.valueOf(Float.parseFloat(currDPIModel.getValue())) * 9.0 / 5.0 + 32);
													String strDegF = String.format("%.1f", fDegF);

													strDegF = strDegF.replace(",", ".");

													holder.sensorStatusView.setText(strDegF + "°F");
												}

												// Called only when "degC" is present, switching the
												// row to the sensor line.
												bindStatusViews(holder, true, false, true );
											}
										}
									}
								}
								else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType == 10019 || item.nDeviceType == 10038) {
								// Connected rows of these types show neither status line, only the
								// icon and name.
								if ((item.bConnected)) {
									bindStatusViews(holder, true, false, false);
									holder.statusView.setVisibility(View.GONE);
									holder.sensorStatusView.setVisibility(View.GONE);
								}
								else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType == 10034 || item.nDeviceType == 9003
									|| item.nDeviceType == 9004 || item.nDeviceType == 4201
									|| item.nDeviceType == 4220) {
								if (item.bConnected) {
									if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
										// Collects temperature and humidity into one line, e.g.
										// "21°C / 45%".
										StringBuilder sb = new StringBuilder();

										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {

											if (currDPIModel.getName().equals("degC")) {
												if(settingsStore.getValue("ppc.api.user-temperature") != null && settingsStore.getValue("ppc.api.user-temperature").equals("C")) {
													setSensorVisibility(holder, true );
													Float fDegC = Float.parseFloat(currDPIModel.getValue());
													// "%d" of intValue drops the fraction instead of
													// rounding, so 21.9 shows "21".
													String strDegC = String.format("%d", fDegC.intValue());

													sb.append(strDegC);
													sb.append("°C");
												}
												else if (settingsStore.getValue("ppc.api.user-temperature") != null && settingsStore.getValue("ppc.api.user-temperature").equals("F")) {
													setSensorVisibility(holder, true );
													// Same 9/5 + 32 conversion, truncated after: 21.9 °C
													// gives 71.42, shown "71".
													Float fDegF = (float) (Float.valueOf(Float.parseFloat(currDPIModel.getValue())) * 9.0 / 5.0 + 32);
													String strDegF = String.format("%d", fDegF.intValue());

													sb.append(strDegF);
													sb.append("°F");
												}
											}else if (currDPIModel.getName().equals("relativeHumidity")) {
												setSensorVisibility(holder, true );

												Float fHumidity = Float.parseFloat(currDPIModel.getValue());

												// The " / " separator is added only before the
												// humidity part and only when text is already
												// present.
												if(!StringUtils.isEmpty(sb.toString())) {
													sb.append(" / ");
												}

												String strHumidity = String.format("%d", fHumidity.intValue());

												sb.append(strHumidity);
												sb.append("%");
											}

											// Set on every parameter pass, so the final text is
											// whatever the builder holds after the last parameter.
											holder.sensorStatusView.setText(sb.toString());
											bindStatusViews(holder, true, false, true);
										}
									}
								}
								else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType >= 3 && item.nDeviceType <= 7) {
								if (item.bConnected) {
									holder.iconView.setAlpha(1.0f);
									if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											if (currDPIModel.getName().equals("power")) {
												currDPIModel.getValue();
												holder.statusView.setText(context.getString(R.string.status_online_energy_value));
												bindStatusViews(holder, true, false, false);
											}
										}
									}
								} else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType == 10036) {
								// Dimmer row: switch and level seek bar (0 to 100) visible when
								// connected.
								if (item.bConnected) {
									bindSwitchRow(holder, true);
									holder.levelSeekBar.setEnabled(true);

									if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
										for (PPDeviceParameterInfoModel parameter : item.getDeviceParameters()) {
											// A non-numeric level falls back to 0.
											if ("currentLevel".equals(parameter.getName())) {
												int level = 0;
												if (StringUtils.isNumeric(parameter.getValue())) {
													level = Integer.parseInt(parameter.getValue());
												}
												// The seek bar is moved only when the reported level
												// differs from the model's nLastLevel.
												if (level != item.nLastLevel) {
													holder.levelSeekBar.setProgress(level);
												}
											}
											// Only the exact string "true" checks the switch.
											if ("state".equals(parameter.getName())) {
												if ("true".equals(parameter.getValue())) {
													holder.switchButton.setChecked(true);
												} else {
													holder.switchButton.setChecked(false);
												}
											}
										}
									}

									final ViewHolder rowHolder = holder;
									holder.levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
										@Override
										public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
										}

										@Override
										public void onStartTrackingTouch(SeekBar seekBar) {
										}

										@Override
										public void onStopTrackingTouch(SeekBar seekBar) {
											// Disabled until the next bind re-enables it via
											// bindSwitchRow.
											rowHolder.levelSeekBar.setEnabled(false);
											int adjustedValue = seekBar.getProgress();
											// The lowest level sent is 1
											if (adjustedValue < 1) {
												// Dragging to 0 still sends level 1.
												adjustedValue = 1;
											}
											PPApp.settings.setCommandPending(true);

											// The command is a list of name/content pairs:
											// commandName=setLevel and currentLevel=value, e.g.
											// "37".
											List<JSONObject> params = new ArrayList<JSONObject>();
											try {
												JSONObject jsonObjCmd1 = new JSONObject();
												JSONObject jsonObjCmd2 = new JSONObject();
												jsonObjCmd1.put("name", "commandName");
												jsonObjCmd1.put("content", "setLevel");
												jsonObjCmd2.put("name", "currentLevel");
												jsonObjCmd2.put("content", Integer.toString(adjustedValue));
												params.add(jsonObjCmd1);
												params.add(jsonObjCmd2);
											} catch (JSONException e) {
												e.printStackTrace();
											}

											// Avoids opening a second progress dialog when one is
											// already on screen.
											if (!CommonDialog.isProgressShowing()) {
												CommonDialog.showProgressDialog(context, false);
											}

											deviceService.sendCommand(managerTag, item.sDeviceId, params);
											// The level command reads the "setOnOff" timestamp
											// key, the same key the switch uses.
											lastCommandTimeStamp = PPApp.settings.getTimeStamp("setOnOff");
											Logger.debug(TAG, "Previous time stamp = " + lastCommandTimeStamp);
										}
									});

									// Sends commandName=setOnOff with switchOn "true" or "false"
									// from the new toggle state, instead of setting outletStatus.
									holder.switchButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Logger.debug(TAG, "swithching m_isNetworking = " + DevicesFragment.busy);

											rowHolder.switchButton.setEnabled(false);
											rowHolder.switchButton.setAlpha(0.5f);

											PPApp.settings.setCommandPending(true);

											JSONObject jsonObjCmd1 = new JSONObject();
											JSONObject jsonObjCmd2 = new JSONObject();

											jsonObjCmd1.put("name" , "commandName");
											jsonObjCmd1.put("content", "setOnOff");
											jsonObjCmd2.put("name", "switchOn");

											List<JSONObject> params = new ArrayList<JSONObject>();
											params.add(jsonObjCmd1);

											if (rowHolder.switchButton.isChecked()) {
												jsonObjCmd2.put("content", "true");
											} else {
												jsonObjCmd2.put("content", "false");
											}

											params.add(jsonObjCmd2);

											deviceService.sendCommand(managerTag, item.sDeviceId, params);

											lastCommandTimeStamp = PPApp.settings.getTimeStamp("setOnOff");
											Logger.debug(TAG, "Previous time stamp = " + lastCommandTimeStamp);
										}
									});
								} else {
									// bindSwitchRow hides the switch and seek bar for an offline
									// dimmer.
									bindSwitchRow(holder, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType == 9001) {
								if (item.bConnected) {
									bindSensorRow(holder, true);

									if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											String sName = currDPIModel.getName();
											// Set inside the loop, so a row with parameters always
											// ends with the connected text.
											holder.statusView.setText(context.getString(R.string.status_deivce_connected));

											if(sName.equals("outletStatus")) {
												String sOutlet = currDPIModel.getValue();
												Logger.debug(TAG, "name = " + currDPIModel.getName() + "value = " + sOutlet);

												// Values other than "1" and "0" leave the switch as
												// it was, which may be a recycled row's state.
												if(sOutlet.equals("1")) {
													holder.switchButton.setChecked(true);
												} else if(sOutlet.equals("0")) {
													holder.switchButton.setChecked(false);
												}
											}
										}
									}

									if(DevicesFragment.busy) {
										holder.switchButton.setEnabled(false);
										holder.switchButton.setAlpha(0.5f);
									}else {
										holder.switchButton.setEnabled(true);
										holder.switchButton.setAlpha(1.0f);
									}

									// Writes outletStatus "1" or "0" from the new toggle state and
									// records the outletStatus timestamp.
									final ViewHolder rowHolder = holder;
									holder.switchButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Logger.debug(TAG, "swithching m_isNetworking = " + DevicesFragment.busy);

											rowHolder.switchButton.setEnabled(false);
											rowHolder.switchButton.setAlpha(0.5f);

											PPApp.settings.setCommandPending(true);

											if (rowHolder.switchButton.isChecked()) {
												rowHolder.statusView.setText(context.getString(R.string.status_switch_on));
												deviceService.setParameter(managerTag, "outletStatus", "1", item.sDeviceId);
											} else {
												rowHolder.statusView.setText(context.getString(R.string.status_switch_off));
												deviceService.setParameter(managerTag, "outletStatus", "0", item.sDeviceId);
											}

											lastCommandTimeStamp = PPApp.settings.getTimeStamp("outletStatus");
											Logger.debug(TAG, "Previous time stamp = " + lastCommandTimeStamp);
										}
									});
								} else {
									bindSensorRow(holder, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType == 130) {
								if (item.bConnected) {
									if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											// Only the "sig.status" parameter changes the text; a
											// null value leaves the sensor line as it was.
											if (currDPIModel.getName().equals("sig.status")) {
												String status = currDPIModel.getValue();

												if (status != null) {
													holder.sensorStatusView.setVisibility(View.VISIBLE);

													if (status.equals("1")) {
														holder.sensorStatusView.setText(context.getString(R.string.lint_alert_device_dryer_on));

														// A second pass over the same parameters refines the
														// "on" text from "sig.curMaxLed".
														for (PPDeviceParameterInfoModel curDPModel : item.getDeviceParameters()) {
															if (curDPModel.getName().equals("sig.curMaxLed")) {
																int imaxLed = Integer.parseInt(curDPModel.getValue());

																// Below 4 shows ok, 4 warning, 5 blocked; values
																// above 5 keep the "dryer on" text. A non-integer
																// value throws and ends binding.
																if (imaxLed < 4) {
																	holder.sensorStatusView.setText(context.getString(R.string.lint_alert_device_status_ok));
																} else if (imaxLed == 4) {
																	holder.sensorStatusView.setText(context.getString(R.string.lint_alert_device_status_warning));
																} else if (imaxLed == 5) {
																	holder.sensorStatusView.setText(context.getString(R.string.lint_alert_device_status_blocked));
																}
															}
														}
													} else {
														holder.sensorStatusView.setText(context.getString(R.string.lint_alert_device_dryer_off));
													}
												}
											}

											// Runs on every parameter, switching the row to the
											// sensor line whether or not the text was set.
											bindStatusViews(holder, true, false, true);
										}
									}
								} else {
									// The offline path marks the row as a sensor row, then
									// bindOfflineStatus hides the sensor line and the status line
									// is shown again for the last-connected text.
									bindStatusViews(holder, false, false, true);
									bindOfflineStatus(holder, position, context);
									holder.statusView.setVisibility(View.VISIBLE);
								}

							} else if (item.nDeviceType == 10037) {
								if (item.bConnected) {
									if (item.getDeviceParameters() != null) {
										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											if (currDPIModel.getName().equals("degC")) {
												// Without a unit setting, no temperature text is
												// written but the row still becomes a sensor row.
												if (settingsStore.getValue("ppc.api.user-temperature") != null) {
													if (settingsStore.getValue("ppc.api.user-temperature").equals("C")) {
														setSensorVisibility(holder, true );
														// Celsius is shown as the raw parameter string,
														// without reformatting.
														holder.sensorStatusView.setText(currDPIModel.getValue() + "°C");
													} else {
														setSensorVisibility(holder, true );
														// Any unit other than "C" converts to Fahrenheit
														// with × 1.8 + 32; e.g. 21 gives 69.8, shown
														// "69.8°F".
														Float fDegF = (float) (Float.valueOf(Float.parseFloat(currDPIModel.getValue())) * 1.8 + 32);
														String strDegF = String.format("%.1f", fDegF);
														holder.sensorStatusView.setText(strDegF + "°F");
													}
												}
												bindStatusViews(holder, true, false, true);
											}

											// Mode "3" shows the cool label with coolingSetpoint,
											// "4" shows the heat label with heatingSetpoint, and
											// any other mode hides the thermostat panel.
											if (currDPIModel.getName().equals("systemMode")) {
												if (currDPIModel.getValue().equals("3")) {
													setThermostatVisible(holder, true);
													holder.targetModeView.setText(context.getString(R.string.target_cool));

													for (PPDeviceParameterInfoModel currThermostatModel : item.getDeviceParameters()) {
														if(currThermostatModel.getName().equals("coolingSetpoint")) {

															if (settingsStore.getValue("ppc.api.user-temperature") != null) {
																if (settingsStore.getValue("ppc.api.user-temperature").equals("C")) {
																	setSensorVisibility(holder, true );
																	holder.targetDegreeView.setText(currThermostatModel.getValue() + "°C");

																	// Celsius range: progress 0 to 23 maps to 7 to 30 °C
																	// through the offset of 7 used below.
																	holder.targetSeekBar.setMax(23);
																	bindThermostatSeekBar(holder, true, false, currThermostatModel.getValue());
																} else {
																	// Example: a setpoint of 25 gives 25 × 1.8 + 32 =
																	// 77.0, shown "77.0°F".
																	Float fDegF = (float) (Float.valueOf(Float.parseFloat(currThermostatModel.getValue())) * 1.8 + 32);
																	String strDegF = String.format("%.1f", fDegF);

																	holder.targetDegreeView.setText(strDegF + "°F");

																	// Fahrenheit range: progress 0 to 41 maps to 45 to
																	// 86 °F through the offset of 45.
																	holder.targetSeekBar.setMax(41);
																	// The comma is replaced because
																	// bindThermostatSeekBar parses the string with
																	// Float.parseFloat, which does not accept a comma.
																	bindThermostatSeekBar(holder, true, true, strDegF.replace(",", "."));
																}
															}

															// Records which setpoint the row's seek bar will
															// write; the listener below captures it.
															setpointName = "coolingSetpoint";
														}
													}

													// With the thermostat panel shown, the main row
													// always takes the middle background and the panel
													// takes the bottom one when it ends a group.
													if((position == getCount() - 1) || (getItemViewType(position + 1) == 1)){
														rlBackground.setBackgroundResource(R.drawable.list_bg);
														holder.thermostatLayout.setBackgroundResource(R.drawable.list_bg_bottom);
													}else {
														rlBackground.setBackgroundResource(R.drawable.list_bg);
														holder.thermostatLayout.setBackgroundResource(R.drawable.list_bg);
													}

												}
												else if (currDPIModel.getValue().equals("4")) {
													setThermostatVisible(holder, true);
													holder.targetModeView.setText(context.getString(R.string.target_heat));

													for (PPDeviceParameterInfoModel currThermostatModel : item.getDeviceParameters()) {
														if(currThermostatModel.getName().equals("heatingSetpoint")) {

															if (settingsStore.getValue("ppc.api.user-temperature") != null) {
																if (settingsStore.getValue("ppc.api.user-temperature").equals("C")) {
																	setSensorVisibility(holder, true );
																	holder.targetDegreeView.setText(currThermostatModel.getValue() + "°C");

																	holder.targetSeekBar.setMax(23);
																	bindThermostatSeekBar(holder, false, false, currThermostatModel.getValue());
																} else {
																	Float fDegF = (float) (Float.valueOf(Float.parseFloat(currThermostatModel.getValue())) * 1.8 + 32);
																	String strDegF = String.format("%.1f", fDegF);
																	holder.targetDegreeView.setText(strDegF + "°F");

																	holder.targetSeekBar.setMax(41);
																	bindThermostatSeekBar(holder, false, true, strDegF.replace(",", "."));
																}
															}

															setpointName = "heatingSetpoint";
														}
													}

													if((position == getCount() - 1) || (getItemViewType(position + 1) == 1)){
														rlBackground.setBackgroundResource(R.drawable.list_bg);
														holder.thermostatLayout.setBackgroundResource(R.drawable.list_bg_bottom);
													}else {
														rlBackground.setBackgroundResource(R.drawable.list_bg);
														holder.thermostatLayout.setBackgroundResource(R.drawable.list_bg);
													}
												}
												else {
													// Hides the panel for modes other than "3" and "4",
													// even if an earlier bind of this view showed it.
													setThermostatVisible(holder, false);
												}
											}
										}
									}

									final ViewHolder rowHolder = holder;
									// The row's own setpoint, kept before the next row's bind sets the field again.
									final String rowSetpointName = setpointName;
									holder.targetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
										@Override
										public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
											// Shows the value under the thumb while dragging:
											// progress 15 reads "22.0°C", or "60.0°F" in
											// Fahrenheit.
											if (settingsStore.getValue("ppc.api.user-temperature") != null) {
												if (settingsStore.getValue("ppc.api.user-temperature").equals("C")) {
													Float fProgress = (float) (progress + 7);
													rowHolder.targetDegreeView.setText(fProgress.toString() + "°C");
												} else {
													Float fProgress = (float) (progress + 45);
													rowHolder.targetDegreeView.setText(fProgress.toString() + "°F");
												}
											}
										}

										@Override
										public void onStartTrackingTouch(SeekBar seekBar) {
										}

										@Override
										public void onStopTrackingTouch (SeekBar seekBar) {
											// Progress is converted back to a Celsius integer
											// before sending; with no unit setting the raw
											// progress is sent unchanged.
											int progressValue = seekBar.getProgress();

											// The seek bar starts at 7 °C or 45 °F; the setpoint is sent in Celsius
											if (settingsStore.getValue("ppc.api.user-temperature") != null) {
												if (settingsStore.getValue("ppc.api.user-temperature").equals("C")) {
													progressValue += 7;
												} else {
													progressValue += 45;

													// Example: progress 27 gives 72 °F, then (72 − 32) ×
													// 5 / 9 = 22.22, formatted "22" and parsed back to
													// 22.
													String sDegF = Integer.toString(progressValue);
													Float fDegF = Float.parseFloat(sDegF);
													Float fDegC = (float) ((fDegF - 32.0f) * 5.0 / 9.0);
													// "%.0f" rounds to the nearest whole degree, so
													// 22.78 becomes 23.
													String strDegC = String.format("%.0f", fDegC);

													progressValue = Integer.parseInt(strDegC);
												}
											}

											Float fParamValue = 0.0f;
											fParamValue = (float) progressValue;

											Logger.debug(TAG, "Thermostat systemMode = " + rowSetpointName);
											Logger.debug(TAG, "Thermostat progressValue = " + progressValue);
											Logger.debug(TAG, "Thermostat fParamValue = " + fParamValue.intValue());

											List<JSONObject> params = new ArrayList<JSONObject>();
											JSONObject jsonObjCmd = new JSONObject();

											try {
												// Written under the setpoint name captured at bind
												// time, with the whole-degree value as text, e.g.
												// name coolingSetpoint, content "22".
												jsonObjCmd.put("name", rowSetpointName);

												jsonObjCmd.put("content", Integer.toString(fParamValue.intValue()));

												params.add(jsonObjCmd);
											} catch (JSONException e) {
												e.printStackTrace();
											}

											// No pending flag, progress dialog or timestamp is
											// recorded for setpoint changes, unlike the switch
											// commands.
											deviceService.sendCommand(managerTag, item.sDeviceId, params);
										}
									});
								} else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else if (item.nDeviceType == 4200) {
								if (item.bConnected) {
									holder.iconView.setAlpha(1.0f);
									if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											// Reset on every parameter so an empty value reads as
											// index 0.
											int status = 0;

											if (currDPIModel.getName().equals("nam.healthIdx")) {
												String statusStr = currDPIModel.getValue();

												if (!StringUtils.isEmpty(statusStr)) {
													status = Integer.parseInt(statusStr);
												}

												String level = context.getString(R.string.netatmo_status_healthy);

												// Index 0 to 4 picks a label; any other value keeps
												// the default set just above.
												switch (status) {
													case 0:  level = context.getString(R.string.netatmo_status_healthy); break;
													case 1:  level = context.getString(R.string.netatmo_status_fine);    break;
													case 2:  level = context.getString(R.string.netatmo_status_fair);    break;
													case 3:  level = context.getString(R.string.netatmo_status_poor);    break;
													case 4:  level = context.getString(R.string.netatmo_status_unhealthy); break;
													default: break;
												}

												holder.sensorStatusView.setText(level);

												bindStatusViews(holder, true, false, true);
											}
										}
									}
								} else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}

							} else {
								// Every other device type shows a plain connected or
								// last-connected status with no switch.
								setSensorVisibility(holder, false);
								if (item.bConnected) {
									holder.statusView.setText(context.getString(R.string.status_deivce_connected));
									bindStatusViews(holder, true, false, false);
								} else {
									bindStatusViews(holder, false, false, false);
									bindOfflineStatus(holder, position, context);
								}
							}

						}else {
							// Camera types 21, 23 and 24 share the name logic but bind their own
							// icons and switches.
							if (holder.locationView != null) {
								holder.locationView.setText(context.getString(R.string.unnamed_device));

								if (item.sDescription != null && ! item.sDescription.equals("")) {
									holder.locationView.setText(item.sDescription);
								}
							}

							// The row for this phone's own camera is matched by the device UUID
							// stored for the current user id.
							if (item.sDeviceId.equals(PPApp.settings.getDeviceUuid(PPApp.settings.getUserId()))) {
								if(robotManager != null) {
									int robotStatus = this.robotManager.getStatus();
									// Robot status 4 shows a fixed glyph and hides the switch;
									// other statuses use the camera icon helpers.
									if(robotStatus == 4) {
										holder.iconView.setVisibility(View.VISIBLE);
										holder.switchButton.setVisibility(View.GONE);
										holder.iconView.setText("\uEA7C");
									}else {
										bindDeviceIcon(holder, true, item, 0);
										bindCameraIcon(holder);
									}
								}else {
									bindDeviceIcon(holder, true, item, 0);
									bindCameraIcon(holder);
								}

								// The own-camera row always shows the same status text, whatever
								// its connection state.
								holder.statusView.setText(context.getString(R.string.use_video_camera));
							}else {
								if (item.bConnected) {
									// Robot value from "ppc.robotConnected"; it stays 0 when the
									// parameter is missing, null or not an integer, which leaves
									// the base camera glyph.
									int iRobotValue = 0;

									if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											if(currDPIModel.getName().equals("ppc.robotConnected")) {

												String sRobotConnected = currDPIModel.getValue();
												if (sRobotConnected != null) {
													try {
														iRobotValue = Integer.parseInt(sRobotConnected);
													} catch(Exception ex) {
														iRobotValue = 0;
														Logger.error(TAG, "Unable to parse ROBOT value.");
													}
												}
											}
										}
									}

									// The icon is bound before the motion loop, and again inside
									// it for motionStatus, with the same arguments.
									bindDeviceIcon(holder, true, item, iRobotValue);

									Logger.debug(TAG, "sDeviceId = " + item.sDeviceId);
									if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
										// Tracks whether any motionStatus parameter was seen, so a
										// missing one can reset the switch below.
										boolean isMotionStatus = false;

										for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
											Logger.debug(TAG, "currDPIModel.getName() = " + currDPIModel.getName());
											if(currDPIModel.getName().equals("motionStatus")) {
												isMotionStatus = true;

												String sValue = currDPIModel.getValue();

												Logger.debug(TAG, "device Id = " + item.sDeviceId +"value = " + sValue);

												if(sValue != null) {
													// "1" and "2" count as recording on; "0" and "-1" as
													// off; any other value leaves the switch and text as
													// they were.
													if(sValue.equals("1") || sValue.equals("2")) {
														holder.switchButton.setChecked(true);
														holder.statusView.setText(context.getString(R.string.status_motion_recording_on));
													}else if(sValue.equals("0") || sValue.equals("-1")) {
														holder.switchButton.setChecked(false);
														holder.statusView.setText(context.getString(R.string.status_motion_recording_off));
													}
												}

												bindDeviceIcon(holder, true, item, iRobotValue);
											}
										}

										// Without a motionStatus parameter the switch is unchecked
										// and the text shows recording off, so a recycled checked
										// state never carries over.
										if(!isMotionStatus) {
											Logger.error(TAG, "No motionStatus parameter found!");
											holder.switchButton.setChecked(false);
											holder.statusView.setText(context.getString(R.string.status_motion_recording_off));
										}
									}

									final ViewHolder rowHolder = holder;
									holder.switchButton.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											rowHolder.switchButton.setEnabled(false);
											rowHolder.switchButton.setAlpha(0.5f);
											// The new toggle state is written as motionStatus "1"
											// or "0", and the motionStatus timestamp is recorded
											// after.
											if (rowHolder.switchButton.isChecked()) {
												if (devices.size() > 0) {
													PPApp.settings.setCommandPending(true);
													rowHolder.statusView.setText(context.getString(R.string.status_switch_recording_on));
													// The device id is looked up by position when
													// tapped, so it comes from whatever item is at that
													// index then.
													deviceService.setParameter(managerTag, "motionStatus", "1", devices.get(position).sDeviceId);

													lastMotionTimeStamp = PPApp.settings.getTimeStamp("motionStatus");
													Logger.debug(TAG, "Previous time stamp = " + lastMotionTimeStamp);
												}
											} else {
												if (devices.size() > 0) {
													PPApp.settings.setCommandPending(true);
													rowHolder.statusView.setText(context.getString(R.string.status_switch_recording_off));
													deviceService.setParameter(managerTag, "motionStatus", "0", devices.get(position).sDeviceId);

													lastMotionTimeStamp = PPApp.settings.getTimeStamp("motionStatus");
													Logger.debug(TAG, "Previous time stamp = " + lastMotionTimeStamp);
												}
											}
										}
									});
								} else {
									// An offline camera gets the dimmed icon with its switch
									// hidden and last-connected text.
									bindDeviceIcon(holder, false, item, 0);
									bindOfflineStatus(holder, position, context);
								}
							}
						}
					}

					// Only the device layout has this button; separator holders leave it null.
					if (holder.deleteButton != null) {
						holder.deleteButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								final String yes = context.getString(R.string.positive);
								final String no = context.getString(R.string.negative);
								// Shows a yes/no dialog whose answer goes to deleteClickListener.
								CommonDialog.showButtonDialog(context, 40, deleteClickListener, new String[]{yes, no});
								// Set right after the dialog opens; the positive answer arrives
								// later, so deleteClickListener reads this position.
								selectedPosition = position;

								if (item.nDeviceType >= 1000 && item.nDeviceType <= 1005) {
									Logger.debug("TED_delete", "Delete ted with gateway device type = " + item.nDeviceType);
								}
							}
						});
					}

					// Outside edit mode the whole row opens a detail screen; in edit mode it is
					// made non-clickable.
					if (editMode == false) {
						v.setClickable(true);

						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Ignores taps while a PPDeviceWebViewActivity is running, which
								// avoids opening a second one.
								if (PPApp.isActivityRunning("PPDeviceWebViewActivity", false, -1)) {
									return;
								}
								else {
									// Type 0 rows and an empty list do nothing on tap.
									if (devices.size() > 0 && item.nDeviceType != 0) {
										int numDeviceType = item.nDeviceType;
										// Cameras (21, 23, 24) and IP cameras (7001, 7002) go to
										// the camera viewers below; everything else opens a
										// gateway video, an option screen or the web view.
										if (numDeviceType != 21 && numDeviceType != 24 && numDeviceType != 23
												&& numDeviceType != 7001 && numDeviceType != 7002) {
											// A connected 10031 plays the new-sensor video; an
											// offline one plays the new-gateway video.
											if (item.nDeviceType == 10031) {
												if (item.bConnected) {
													openGatewayVideo(R.raw.new_sensor, item.sDeviceId);
												}
												else {
													openGatewayVideo(R.raw.new_gateway, item.sDeviceId);
												}
											}else if (item.nDeviceType == 25) {
												// Type 25 opens the option screen with the device
												// type as a string.
												Intent intent = new Intent(context, PPDeviceOptionActivity.class);
												intent.putExtra("DEVICEID", item.sDeviceId);
												intent.putExtra("TITLE", item.sDescription);
												intent.putExtra("DEVICETYPE", Integer.toString(numDeviceType));

												// The goal id extra is added only when non-zero, so
												// the option screen sees no extra rather than 0.
												if (item.nGoalId != 0) {
													intent.putExtra("GOALID", item.nGoalId);
												}

												context.startActivity(intent);
											}else {
												// The web view receives the base URL, device type,
												// location, device id, goal id and title in one
												// bundle.
												Intent intent = new Intent(context, PPDeviceWebViewActivity.class);
												Bundle urlBundleInfoLocal = new Bundle();

												// Only type 15 on API levels above
												// ICE_CREAM_SANDWICH_MR1 can use the bundled asset
												// pages, and only when server content is turned off.
												if(numDeviceType == 15) {
													if (sdkVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
														if(!PPApp.settings.useServerContent()) {
															urlBundleInfoLocal.putString("baseUrl", "file:///android_asset/html/products/");
														}else {
															urlBundleInfoLocal.putString("baseUrl", PPApp.settings.getBaseUrl());
														}

													} else {
														urlBundleInfoLocal.putString("baseUrl", PPApp.settings.getBaseUrl());
													}
												} else {
													urlBundleInfoLocal.putString("baseUrl", PPApp.settings.getBaseUrl());
												}

												urlBundleInfoLocal.putString("deviceType", Integer.toString(numDeviceType));
												// The location id is sent as a string, the goal id
												// as an int.
												urlBundleInfoLocal.putString("locationId", ""+item.nLocationId);
												urlBundleInfoLocal.putString("deviceId", item.sDeviceId);
												urlBundleInfoLocal.putInt("goalId", item.nGoalId);

												// A null description falls back to the
												// unnamed-device label; an empty one is passed as
												// empty.
												if (item.sDescription != null) {
													urlBundleInfoLocal.putString("deviceTitle", item.sDescription);
												}
												else {
													urlBundleInfoLocal.putString("deviceTitle", context.getString(R.string.unnamed_device));
												}

												intent.putExtras(urlBundleInfoLocal);
												Logger.debug("pullToUpate" , "onclick::::onRefreshComplete");
												context.startActivity(intent);

											}
										}
										else {
											Logger.debug("devicelistclick" , "device id = " + item.sDeviceId);
											Logger.debug("devicelistclick" , "UUID = " + PPApp.settings.getDeviceUuid(PPApp.settings.getUserId()));
											// Tapping this phone's own camera opens the local
											// camera screen with STATE 1; remote cameras use STATE
											// 2.
											if (item.sDeviceId.equals(PPApp.settings.getDeviceUuid(PPApp.settings.getUserId()))) {
												// Clears the shared busy flag before leaving the
												// list, as the remote path below also does.
												DevicesFragment.busy = false;
												PPApp.settings.setCurrentDeviceId(item.sDeviceId);
												PPApp.settings.setLocalCameraName(item.sDescription);
												PPApp.settings.setCurrentDeviceType(item.nDeviceType);

												Intent m_LocalCameraActivity = new Intent(context, PPLocalCameraActivity.class);

												Bundle m_DataBundle = new Bundle();
												m_DataBundle.putInt("STATE" , 1);
												m_DataBundle.putString("desc", item.sDescription);
												m_LocalCameraActivity.putExtras(m_DataBundle);

												context.startActivity(m_LocalCameraActivity);
											}
											else {
												// Taps on an offline remote camera do nothing.
												if (item.bConnected) {
													DevicesFragment.busy = false;
													PPApp.settings.setCurrentDeviceId(item.sDeviceId);
													PPApp.settings.setRemoteCameraName(item.sDescription);
													PPApp.settings.setCurrentDeviceType(item.nDeviceType);

													Intent m_LocalCameraActivity;

													// 7001 and 7002 each have their own viewer; types
													// 21, 23 and 24 use the generic local viewer.
													if(item.nDeviceType == 7001) {
														m_LocalCameraActivity = new Intent(context, PPIPCameraViewerActivity.class);
													}else if(item.nDeviceType == 7002) {
														m_LocalCameraActivity = new Intent(context, PPAmtkIPCameraViewerActivity.class);
													} else {
														m_LocalCameraActivity = new Intent(context, PPLocalViewerActivity.class);
													}

													Bundle m_DataBundle = new Bundle();
													m_DataBundle.putInt("STATE" , 2);
													m_DataBundle.putString("DEVICE_ID", item.sDeviceId);
													m_DataBundle.putString("desc", item.sDescription);
													m_DataBundle.putInt("type", item.nDeviceType);
													// Passes the model's iRobotType, not the value
													// parsed from "ppc.robotConnected" during binding.
													m_DataBundle.putInt("robotType", item.iRobotType);
													m_LocalCameraActivity.putExtras(m_DataBundle);

													context.startActivity(m_LocalCameraActivity);
												}
											}

										}
									}
								}

							}
						});
					}
					else {
						// Tapping a row in edit mode does nothing.
						v.setClickable(false);
					}

					if (editMode == true) {
						// The increment happens inside the log message, so editCount only moves
						// while edit mode rows are bound.
						Logger.error(TAG, "CURRENT EDIT COUNT IS: " + (editCount++) + " Current POSITION IS: " + (position));
						// Switches are hidden first in edit mode and shown again below only for
						// connected switchable devices.
						holder.switchButton.setVisibility(View.GONE);
						// Type 99999, type 1100 and this phone's own camera can never be deleted
						// from the list.
						if (item.nDeviceType == 99999 ||
							item.nDeviceType == 1100 ||
							item.sDeviceId.equals(PPApp.settings.getDeviceUuid(PPApp.settings.getUserId()))) {
							holder.deleteButton.setVisibility(View.INVISIBLE);
						}else {
							// Connected devices cannot be deleted; only offline rows show the
							// delete button in edit mode.
							if (item.bConnected) {
								holder.deleteButton.setVisibility(View.INVISIBLE);

								if (item.nDeviceType == 2012
									|| item.nDeviceType == 2013
									|| item.nDeviceType == 15
									|| item.nDeviceType == 10035
									|| item.nDeviceType == 10036) {

									// The own camera never shows its switch, even when its type is
									// switchable.
									if(!item.sDeviceId.equals(PPApp.settings.getDeviceUuid(PPApp.settings.getUserId()))) {
										holder.switchButton.setVisibility(View.VISIBLE);
									}
								} else if(item.nDeviceType == 21 || item.nDeviceType == 24 || item.nDeviceType == 23) {
									// For cameras the switch is shown only when DeviceManager
									// reports the parameters as switchable.
									if (!deviceService.isSwitchable(item.getDeviceParameters())) {
										holder.switchButton.setVisibility(View.GONE);
									} else {
										if(!item.sDeviceId.equals(PPApp.settings.getDeviceUuid(PPApp.settings.getUserId()))) {
											holder.switchButton.setVisibility(View.VISIBLE);
										}
									}
								}
							}
							else {
								holder.deleteButton.setVisibility(View.VISIBLE);
							}
						}
					}
					else if (editMode == false) {
						if (item.nDeviceType == 99999 && item.nDeviceType == 1100
							&& item.sDeviceId.equals(PPApp.settings.getDeviceUuid(PPApp.settings.getUserId()))) {
							if (holder.deleteButton != null) {
								holder.deleteButton.setVisibility(View.INVISIBLE);
							}
						} else {
							// Outside edit mode the delete button ends up invisible for every row.
							if (holder.deleteButton != null) {
								holder.deleteButton.setVisibility(View.INVISIBLE);
							}
						}

						// The same switch rules as edit mode apply; disconnected devices always
						// hide the switch.
						if (item.bConnected) {
							if (item.nDeviceType == 2012
								|| item.nDeviceType == 2013
								|| item.nDeviceType == 15
								|| item.nDeviceType == 10035
								|| item.nDeviceType == 10036) {

								if(!item.sDeviceId.equals(PPApp.settings.getDeviceUuid(PPApp.settings.getUserId()))) {
									holder.switchButton.setVisibility(View.VISIBLE);
								}
							}
							else if(item.nDeviceType == 21 || item.nDeviceType == 24 || item.nDeviceType == 23) {
								if (!deviceService.isSwitchable(item.getDeviceParameters())) {
									holder.switchButton.setVisibility(View.GONE);
								}else {
									if(!item.sDeviceId.equals(PPApp.settings.getDeviceUuid(PPApp.settings.getUserId()))) {
										holder.switchButton.setVisibility(View.VISIBLE);
									}
								}
							}
						}
						else {
							holder.switchButton.setVisibility(View.GONE);
						}
					}
				}
			}

			else if (type == 1) {

				// Separator rows show either a plain title or a gateway header, depending on title
				// and device type.
				if (devices.size() > 0) {
					// A header's delete button shows only for a disconnected item in edit mode.
					if(item.bConnected == false) {
						if(editMode) {
							holder.deleteDeviceButton.setVisibility(View.VISIBLE);
						}else {
							holder.deleteDeviceButton.setVisibility(View.INVISIBLE);
						}
					}else {
						holder.deleteDeviceButton.setVisibility(View.INVISIBLE);
					}

					// With a null title none of the layout choices below run, and the views keep
					// what a recycled header had.
					if (item.sListTitle != null) {
						Logger.debug(TAG, "TYPE_SEPARATOR = " + item.sListTitle);

						// The "this camera" header is matched by comparing its title with the
						// localized string.
						if (item.sListTitle.equals(context.getString(R.string.this_camera))) {
							holder.gatewayListLayout.setVisibility(View.GONE);
							holder.connectedTimeLayout.setVisibility(View.GONE);
							holder.separatorTitleView.setVisibility(View.VISIBLE);
							holder.separatorTitleView.setText(context.getString(R.string.this_camera));
						} else if (item.nDeviceType == 10031 || item.nDeviceType == 32
								|| item.nDeviceType == 31) {
							// Gateway header: description, icon and, when offline, the
							// last-connected line from bindLastConnected.
							holder.gatewayListLayout.setVisibility(View.VISIBLE);
							holder.separatorTitleView.setVisibility(View.GONE);
							holder.gatewayDescView.setText(item.sDescription);

							bindLastConnected(holder, item, context);

							// If the header ends the list or the next row is also a separator, the
							// gateway header stands alone with the rounded background; otherwise it
							// uses the top-of-group background.
							if((position == getCount() - 1) || (getItemViewType(position + 1) == 1)){
								holder.gatewayListLayout.setBackgroundResource(R.drawable.bg_round_dark_rect);
							}else {
								holder.gatewayListLayout.setBackgroundResource(R.drawable.list_bg_top_separator);
							}
						}
						else if(item.nDeviceType == 1020) {
							// Type 1020 uses the same gateway header layout and background rules
							// as 10031, 32 and 31.
							holder.gatewayListLayout.setVisibility(View.VISIBLE);
							holder.separatorTitleView.setVisibility(View.GONE);
							holder.gatewayDescView.setText(item.sDescription);

							bindLastConnected(holder, item, context);

							if((position == getCount() - 1) || (getItemViewType(position + 1) == 1)){
								holder.gatewayListLayout.setBackgroundResource(R.drawable.bg_round_dark_rect);
							}else {
								holder.gatewayListLayout.setBackgroundResource(R.drawable.list_bg_top_separator);
							}
						}
						else {
							// Any other titled header shows just the title text.
							holder.gatewayListLayout.setVisibility(View.GONE);
							holder.connectedTimeLayout.setVisibility(View.GONE);
							holder.separatorTitleView.setVisibility(View.VISIBLE);
							holder.separatorTitleView.setText(item.sListTitle);

						}
					}

					// Set on every header, including those whose gateway layout is hidden; tapping
					// opens the gateway details with the device type.
					holder.gatewayListLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Logger.debug(TAG, "Entering gateway details");
							Intent it = new Intent(context, PPPresenceGatewayInformationActivity.class);
							it.putExtra("deviceId", item.sDeviceId);
							it.putExtra("deviceType", Integer.toString(item.nDeviceType));
							it.putExtra("title", item.sDescription);
							it.putExtra("connection", item.bConnected);
							context.startActivity(it);
						}
					});

					// Opens the same details screen from the last-connected line; unlike the
					// header listener, it passes no deviceType extra.
					holder.connectedTimeLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Logger.debug(TAG, "Entering gateway details");
							Intent it = new Intent(context, PPPresenceGatewayInformationActivity.class);
							it.putExtra("deviceId", item.sDeviceId);
							it.putExtra("title", item.sDescription);
							it.putExtra("connection", item.bConnected);
							context.startActivity(it);
						}
					});

					if(holder.deleteDeviceButton != null) {
						holder.deleteDeviceButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Shows a confirm dialog with the header's description; confirming
								// runs deleteClickListener on selectedPosition.
								CommonDialog.showMessageButtonDialog(context, 42, item.sDescription , deleteClickListener,
										new String[] { context.getString(R.string.positive), context.getString(R.string.negative) });
								selectedPosition = position;

								Logger.debug(TAG, "Delete ted with smart plug gateway device type = " + item.nDeviceType);
							}
						});
					}

				}

			}

		} catch(Exception ex){
			// Any exception is printed and the view is returned as bound so far.
			ex.printStackTrace();
		}

		return v;
	}

	/**
	 * Fills a gateway header's icon and last-connected line; the line is hidden for connected
	 * gateways.
	 */
	@SuppressWarnings("deprecation")
	private void bindLastConnected(ViewHolder holder, PPDeviceInfoModel infoModel, Context context) {
		// The header icon glyph is fixed; only its opacity shows the connection state.
		holder.separatorIconView.setText("\uEA2D");
		
		if (infoModel.bConnected) {
            holder.connectedTimeLayout.setVisibility(View.GONE);
            holder.separatorIconView.setAlpha(1.0f);
        }
        else {
            holder.connectedTimeLayout.setVisibility(View.VISIBLE);
            holder.lastConnectedView.setText(getLastConnectedText(infoModel.lastMeasureDateMs, context));
            holder.separatorIconView.setAlpha(0.5f);

        }
	}

	/**
	 * Picks the camera glyph by device type 23 or 24, with a shared default for the rest, and lets
	 * a robot type of 1 to 5 replace it.
	 */
	private void bindDeviceIcon(ViewHolder holder, boolean bConnected, PPDeviceInfoModel dev, int robotType) {
		String imageID;

		switch (dev.nDeviceType) {
			case 23:
				imageID = "\uEA11";
				break;

			case 24:
				imageID = "\uEA13";
				break;

			default:
				imageID = "\uEA16";
				break;
		}

        // A connected robot type overrides the device icon
        if ( robotType > 0 && robotType < 6 ) {
            // Robot types 1 and 4 share a glyph, 2 and 5 each have one, and 3 keeps the device
            // glyph.
            switch ( robotType ) {
                case 1:
                case 4:
                    imageID = "\uEA12";
                    break;
                case 2:
                    imageID = "\uEA14";
                    break;
                case 5:
                    imageID = "\uEA7C";
                    break;
                default:
                    break;
            }
		}

		holder.iconView.setText(imageID);

		// Offline cameras keep the glyph's visibility from before but dim it to half opacity and
		// hide the switch.
		if (bConnected) {
			holder.iconView.setVisibility(View.VISIBLE);
			holder.switchButton.setVisibility(View.VISIBLE);
			holder.iconView.setAlpha(1.0f);
		} else {
			holder.iconView.setAlpha(0.5f);
			holder.switchButton.setVisibility(View.GONE);
		}

		// Camera rows always use the plain status line, never the sensor line.
		holder.sensorStatusView.setVisibility(View.GONE);
		holder.statusView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the default camera glyph at full opacity with no switch or sensor line, for this
	 * phone's own camera.
	 */
	private void bindCameraIcon(ViewHolder holder) {
		holder.iconView.setVisibility(View.VISIBLE);
		holder.iconView.setText("\uEA16");
		holder.iconView.setAlpha(1.0f);
        holder.switchButton.setVisibility(View.GONE);
        holder.sensorStatusView.setVisibility(View.GONE);
	}
	
	/**
	 * Shared reset for most device rows: bSensor picks which of the two status lines is visible,
	 * bSwitch shows or hides the toggle, and bConnected sets icon opacity to 1.0 or 0.5.
	 */
	private void bindStatusViews(ViewHolder holder, boolean bConnected, boolean bSwitch, boolean bSensor) {
		if (bSensor == false) {
        	holder.statusView.setVisibility(View.VISIBLE);
            holder.sensorStatusView.setVisibility(View.GONE);
        } else {
        	holder.statusView.setVisibility(View.GONE);
            holder.sensorStatusView.setVisibility(View.VISIBLE);
        }
		
		// The icon is always made visible here, undoing any hide from a recycled row.
		if (holder.iconView != null) {
			holder.iconView.setVisibility(View.VISIBLE);
		}
		
		if(bSwitch) {
			holder.switchButton.setVisibility(View.VISIBLE);
		} else {
			holder.switchButton.setVisibility(View.GONE);
		}
		
		if(bConnected) {
			holder.iconView.setAlpha(1.0f);
		} else {
			holder.iconView.setAlpha(0.5f);
		}
	}

	
	
	/**
	 * Starts the gateway video screen with the raw video resource and device id, then tells the
	 * hosting activity through message what=1.
	 */
	public void openGatewayVideo(int video, String deviceid) {
		Intent intent = new Intent(context, PPGateWayVideoActivity.class);
		intent.putExtra("VideoResourceID", video);
		intent.putExtra("DeviceID", deviceid);
		context.startActivity(intent);

		// The handler belongs to the PresenceActivity passed to the constructor.
		Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.sendToTarget();
	}
	
	/**
	 * Dimmer layout: ends with the icon visible; when connected the switch and level seek bar are
	 * shown and the status line is hidden, otherwise the reverse.
	 */
	private void bindSwitchRow(ViewHolder holder, boolean bConnected) {
		holder.iconView.setVisibility(View.GONE);
		holder.sensorStatusView.setVisibility(View.GONE);
		if (holder.iconView != null) {
			holder.iconView.setVisibility(View.VISIBLE);
		}
		if(bConnected) {
			holder.statusView.setVisibility(View.GONE);
			holder.switchButton.setVisibility(View.VISIBLE);

			holder.iconView.setAlpha(1.0f);
			
			holder.levelSeekBar.setVisibility(View.VISIBLE);
			// Levels are read and sent on a 0 to 100 scale.
			holder.levelSeekBar.setMax(100);
		} else {
			holder.statusView.setVisibility(View.VISIBLE);
			holder.switchButton.setVisibility(View.GONE);
			holder.iconView.setAlpha(0.5f);
			
			holder.levelSeekBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Keeps the plain status line visible and toggles only the switch and icon opacity by
	 * connection state.
	 */
	private void bindSensorRow(ViewHolder holder, boolean bConnected) {
		holder.statusView.setVisibility(View.VISIBLE);
		holder.sensorStatusView.setVisibility(View.GONE);	
		
		if(bConnected) {
			holder.switchButton.setVisibility(View.VISIBLE);
			holder.iconView.setAlpha(1.0f);
		} else {
			holder.switchButton.setVisibility(View.GONE);
			holder.iconView.setAlpha(0.5f);
		}
	}
	
	/**
	 * Places the thermostat thumb from a setpoint string; both modes use the same minimum, 7 in
	 * Celsius and 45 in Fahrenheit, matching the offsets in the seek-bar listener.
	 */
	private void bindThermostatSeekBar(ViewHolder viewHolder, boolean isCoolMode, boolean isFahrenheit, String value) {
		Float fMin = 7.0f;
		
		if(isCoolMode) {
        	if(isFahrenheit) {
                Logger.debug(TAG, "thermostatSeekBar CoolMode Fahrenheit value = " + value);
                fMin = 45.0f;
            } else {
            	Logger.debug(TAG, "thermostatSeekBar CoolMode Celsius value = " + value);
            	fMin = 7.0f;
            }
        } else {
            if(isFahrenheit) {
                Logger.debug(TAG, "thermostatSeekBar Heat Mode Fahrenheit value = " + value);
                fMin = 45.0f;
        	} else {
            	Logger.debug(TAG, "thermostatSeekBar Heat Mode Celsius value = " + value);
            	fMin = 7.0f;
            }
        }
		
		
		// Values below the minimum clamp to progress 0; a non-numeric value throws and ends the
		// row's binding.
		if (Float.parseFloat(value) < fMin) {
			viewHolder.targetSeekBar.setProgress(0);
			Logger.debug(TAG, "thermostatSeekBar position = 0");
		}
		else {
			// Example: "22" °C gives 22 − 7 = 15; "71.6" °F gives 26.6, truncated to 26.
			Float fAdjustedValue = Float.parseFloat(value) - fMin;
			viewHolder.targetSeekBar.setProgress(fAdjustedValue.intValue());
			Logger.debug(TAG, "thermostatSeekBar position = " + fAdjustedValue.intValue());
		}
	}
	
	/**
	 * Shows or hides the whole thermostat panel below the row.
	 */
	private void setThermostatVisible(ViewHolder viewHolder, boolean isVisible) {
		if(isVisible) {
			viewHolder.thermostatLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.thermostatLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Offline status text: a last measure time of 0 shows "disconnected", otherwise "last
	 * connected" plus the formatted date. The sensor line is hidden so this text is the only
	 * status.
	 */
	private void bindOfflineStatus(ViewHolder viewHolder, int nPosition, Context context) {
		long lastConnected = devices.get(nPosition).lastMeasureDateMs;
        if( lastConnected == 0 ) {
        	viewHolder.statusView.setText(this.context.getString(R.string.disconnected));
        }
        else {
            Date date = new Date(lastConnected);
            // The date comes from epoch milliseconds in lastMeasureDateMs.
            viewHolder.statusView.setText(this.context.getString(R.string.status_last_connected) + " " + AppUtils.formatDate(date, context));
        }
        
        viewHolder.sensorStatusView.setVisibility(View.GONE);
	}
	
	/**
	 * Same text rule as bindOfflineStatus, returned instead of set, for gateway headers.
	 */
	private String getLastConnectedText(long lastConnected, Context context) {
		String string;
		
		if (lastConnected == 0) {
			string = this.context.getString(R.string.disconnected);
        }
        else {
            Date date = new Date(lastConnected);
            string = this.context.getString(R.string.status_last_connected) + " " + AppUtils.formatDate(date, context);
        }
		return string;
	}

	/**
	 * true shows the sensor line and hides the status line; false does the reverse.
	 */
	private void setSensorVisibility( ViewHolder viewHolder, boolean isSensorConnected){
	
			if( isSensorConnected ){
				viewHolder.statusView.setVisibility(View.GONE);
				viewHolder.sensorStatusView.setVisibility(View.VISIBLE);
			}
			else{
				viewHolder.statusView.setVisibility(View.VISIBLE);
				viewHolder.sensorStatusView.setVisibility(View.GONE);
			}
	}

	/**
	 * Holds the views of one inflated row; device rows fill the device fields and separator rows
	 * the header fields, leaving the other set null.
	 */
	public class ViewHolder {
		public TextView locationView = null;
		public TextView separatorTitleView = null;
		public RelativeLayout gatewayListLayout = null;
		public RelativeLayout connectedTimeLayout = null;
		public RelativeLayout thermostatLayout = null;
		public TextView gatewayDescView = null;
		public TextView statusView = null;
		public TextView sensorStatusView = null;
		public TextView lastConnectedView = null;
		/**
		 * Filled only when the holder is created, so it may not match the row a recycled view
		 * shows later.
		 */
		public int position = 0;
		public TextView iconView = null;
		public TextView separatorIconView = null;
		public ImageView arrowView = null;
		public ToggleButton switchButton = null;
		public Button deleteButton = null;
		public Button deleteDeviceButton = null;
		public SeekBar levelSeekBar = null;
		/**
		 * Thermostat views, shown only for 10037 rows in mode "3" or "4".
		 */
		public TextView targetDegreeView;
		public TextView targetModeView;
		public SeekBar targetSeekBar;
	}
}
