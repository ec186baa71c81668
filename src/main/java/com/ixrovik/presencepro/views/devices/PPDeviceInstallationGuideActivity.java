/*
 * Walks the user through pairing a new device with a gateway and shows a header, image and
 * rotating hint text chosen by device type. Each onResume registers a response handler and calls
 * startPolling. startPolling posts a device poll after 5 s and a hint update after 3 s. It also
 * posts a permitJoining=true send after 1 s when no request 171 succeeded in the last 60 s. A
 * success or failure for request 150, 151, 159 or 165 calls startPolling again, unless the
 * DeviceManager reports an activated device; in that case stopPairing ends the flow and opens the
 * next screen. onPause removes the pending tasks and sends permitJoining=false.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.store.PPMarketWebViewActivity;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

public class PPDeviceInstallationGuideActivity extends Activity implements ResponseListener {
    /**
     * Set to the newest instance in onCreate and used as the context for strings, colors and the
     * next-screen intents. onDestroy clears it only while it still points to this instance, so a
     * newer screen keeps its reference.
     */
    public static Context currentActivity = null;

	private TextView subtitleView;

	private final DeviceManager virtuosoManager = DeviceManager.getInstance();
	private final ActivityStack activityStack = ActivityStack.getInstance();
	/**
	 * Registered with the manager in onResume and also used to post the three runnables, so
	 * removeCallbacks on it cancels them.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);
	private Runnable statusPollTask = null;
	private Runnable permitJoiningTask = null;
	private Runnable messageCycleTask = null;
	private Button cancelButton = null;
	private Button buyButton = null;
	private TextView headerView = null;
	private TextView sensorNameView = null;
	private TextView deviceIconView = null;
	private ImageView deviceImageView = null;
	private ImageView animDeviceImageView = null;
	/**
	 * Starts at 0, so the first startPolling always schedules a permitJoining send.
	 */
	private long lastPairingTime = 0;
	/**
	 * Advanced by messageCycleTask and reset to 0 by updateStatusText after the last hint of a
	 * type.
	 */
	private int messageIndex = 0;
    /**
     * Empty-string defaults let the startsWith and equals calls in initViews run when an extra is
     * absent.
     */
    private String gatewayId = "";
    private String deviceType = "";
	private String storeUrl = "";
	private String deviceName = "";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        currentActivity = this;
        // Keeps the display on while the user waits for pairing; requestWindowFeature must come
        // before setContentView or the framework throws.
        getWindow().addFlags( LayoutParams.FLAG_KEEP_SCREEN_ON );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.activity_ppdevice_installation_guide );
        // Being on ActivityStack lets finishAll in stopPairing close this screen together with the
        // others.
        activityStack.push( this );

		// init views here
		initViews();
    }

    @Override
    public void onSuccess( int reqid, int arg1, int arg2, Object result, String tag ) {
        switch ( reqid ) {
            case 150:
            case 151:
			case 159:
			case 165: {
				// Once a device is activated, stopPairing runs instead of scheduling another
				// round, which ends the poll loop.
				boolean isContinuing = true;

				if(virtuosoManager.isDeviceActivated()) {
					isContinuing = false;
					stopPairing();
				}
				if( isContinuing ) {
					startPolling();
				}
				Logger.debug("PPInstallationActivity", "=========== SUCCESS");
			}
				break;

			case 171:
				// Timestamp read by startPolling to skip new permitJoining sends for the next 60
				// seconds.
				lastPairingTime = System.currentTimeMillis();
				Logger.debug("PPInstallationActivity", "REQ_PUT_SEND_COMMAND");
				break;
        }
    }

    @Override
    public void onFailure( int reqid, int arg1, int arg2, Object result, String tag ) {
        switch ( reqid ) {
            case 150:
            case 151:
			case 159:
			case 165: {
                Logger.error("PPInstallationActivity", "=========== FAILURE");
                // Polling continues after a failure; the next round is scheduled exactly as on
                // success.
                startPolling();
            }
                break;
			case 171:
				Logger.error("PPInstallationActivity", "REQ_PUT_SEND_COMMAND FAILURE");
				break;
        }
    }

	public void initViews () {
		Intent intent = getIntent();

        // The intent must carry extras: getExtras() returns null otherwise, and containsKey would
        // then throw NullPointerException.
        if(intent.getExtras().containsKey("DeviceID")) {
            deviceType = intent.getStringExtra("DeviceID");
        }

		if(intent.getExtras().containsKey("StoreURL")) {
			storeUrl = intent.getStringExtra("StoreURL");
		}

		if(intent.getExtras().containsKey("DeviceName")) {
			deviceName = intent.getStringExtra("DeviceName");
		}

		if(intent.getExtras().containsKey("GatewayId")) {
			gatewayId = intent.getStringExtra("GatewayId");
		}

		cancelButton = (Button) findViewById( R.id.btn_cancel );
		cancelButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// cancel here
				finish();
			}
		} );

		buyButton = (Button) findViewById( R.id.btn_buy );
		buyButton.setVisibility( View.INVISIBLE );

		buyButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// buy here
				Intent i = new Intent( PPDeviceInstallationGuideActivity.this, PPMarketWebViewActivity.class );
				// storeUrl is the empty string when no StoreURL extra was given; the URL extra is
				// added only when it is non-null.
				if( storeUrl != null )
					i.putExtra( "URL", storeUrl );
				startActivity( i );
			}
		} );

		headerView = (TextView) findViewById( R.id.tv_header );
		subtitleView = (TextView) findViewById( R.id.tv_subtitles );

		sensorNameView = (TextView) findViewById( R.id.tv_sensor_name );
		deviceImageView = (ImageView) findViewById( R.id.iv_device );
		animDeviceImageView = (ImageView) findViewById( R.id.iv_anim_device );
		headerView.setText( R.string.connect_your_sensors );

		sensorNameView.setVisibility( View.VISIBLE );
		// Names starting with a lowercase a, e, i, o or u use the sensor_name_an format, all
		// others sensor_name; the check is case-sensitive, so "entry" takes the first and "Entry"
		// the second.
		if( deviceName.startsWith( "a" ) || deviceName.startsWith( "e" ) || deviceName.startsWith( "i" ) || deviceName.startsWith( "o" ) || deviceName.startsWith( "u" ) )
			sensorNameView.setText( String.format( currentActivity.getString( R.string.sensor_name_an ), deviceName ) );
		else
			sensorNameView.setText( String.format( currentActivity.getString( R.string.sensor_name ), deviceName ) );

		deviceIconView = (TextView) findViewById( R.id.tv_device_font_icon );
		deviceIconView.setTypeface( PPApp.iconTypeface );
		// Type 9001 shows a glyph from PPApp.iconTypeface in place of the animated image.
		if( deviceType.equals( "9001" ) ) {
			deviceIconView.setTextColor( currentActivity.getResources().getColor( R.color.people_power_green ) );
			deviceIconView.setVisibility( View.VISIBLE );
			deviceIconView.setText( "\uea0e" );
			animDeviceImageView.setVisibility( View.GONE );
		}

		// Runs after the defaults above, so its header text for known types replaces
		// connect_your_sensors.
		updateDeviceImage( deviceType );
	}

    @Override
    protected void onResume() {
        super.onResume();
        virtuosoManager.addResponseHandler( handler, "PPInstallationActivity" );
        // onPause removed the pending tasks, so this starts one fresh round.
        startPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        virtuosoManager.removeResponseHandler( "PPInstallationActivity" );
		handler.removeCallbacks(statusPollTask);
		handler.removeCallbacks(permitJoiningTask);
		handler.removeCallbacks(messageCycleTask);
		// Sends permitJoining=false for gatewayId whenever the screen pauses, even if no pairing
		// round ran.
		setPermitJoining(false);
    }

    @Override
    protected void onDestroy() {
        if( currentActivity == this ) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Cancels the pending poll and switches joining off, then finishAll closes this and every
     * other tracked activity; openNextScreen then starts the follow-up screen with currentActivity
     * as context.
     */
    public void stopPairing() {
        handler.removeCallbacks( statusPollTask );
		setPermitJoining(false);
		activityStack.finishAll();
		openNextScreen();
    }

	/**
	 * Does nothing when the manager has no activated device. Type 9002 opens
	 * PPDeviceNameEditActivity and every other type opens PPScenariosActivity. Both get the device
	 * id, the description, the type as a string and isOOBE=true; for example, nDeviceType 10014 is
	 * sent as "10014".
	 */
	private void openNextScreen() {
		PPDeviceInfoModel deviceInfoModel = virtuosoManager.getActivatedDevice();
		if(deviceInfoModel != null) {
			String sDeviceType = Integer.toString(deviceInfoModel.nDeviceType);
			String sDescription = deviceInfoModel.sDescription;
			String sDeviceId = deviceInfoModel.sDeviceId;

			if(deviceInfoModel.nDeviceType == 9002) {
				Intent itDEVICE = new Intent(currentActivity, PPDeviceNameEditActivity.class);
				itDEVICE.putExtra("DEVICEID", sDeviceId);
				itDEVICE.putExtra("TITLE", sDescription);
				itDEVICE.putExtra("DEVICETYPE", sDeviceType);
				itDEVICE.putExtra("isOOBE", true);
				startActivity(itDEVICE);
			} else {
				Intent itSCENE = new Intent(currentActivity, PPScenariosActivity.class);
				itSCENE.putExtra("DEVICEID", sDeviceId);
				itSCENE.putExtra("TITLE", sDescription);
				itSCENE.putExtra("DEVICETYPE", sDeviceType);
				itSCENE.putExtra("isOOBE", true);
				startActivity(itSCENE);
			}
		}
	}

	public void setPermitJoining(boolean pairing) {
		// The parameter value is sent as the string "true" or "false".
		String status = pairing == true ? "true" : "false";
		Logger.debug("PPInstallationActivity", "REQ_PUT_DEVICE_PARAMETER: PAIRING SENT");
		// gatewayId is "" when the GatewayId extra was absent.
		virtuosoManager.putDeviceParameter("PPInstallationActivity", "permitJoining", status, gatewayId);
	}

	/**
	 * Each runnable is created once and reused, so removeCallbacks in onPause and stopPairing
	 * match the same objects that were posted.
	 */
	private void startPolling() {
		if (statusPollTask == null) {
			statusPollTask = new Runnable() {
				@Override
				public void run() {
					// Keep checking for server response
					virtuosoManager.pollNewDevices("PPInstallationActivity");
				}
			};
		}

		if (permitJoiningTask == null) {
			permitJoiningTask = new Runnable() {
				@Override
				public void run() {
					// Try to pair sensor every minute
					setPermitJoining(true);
				}
			};

		}

		if (messageCycleTask == null) {
			messageCycleTask = new Runnable() {
				@Override
				public void run() {
					// Cycle through steps of sensor installation
					messageIndex++;
					updateStatusText(messageIndex, deviceType);
				}
			};
		}

		// Example: with lastPairingTime 0 the send is always posted; after a request 171 success
		// at time T, rounds started before T + 60000 ms skip it.
		if (System.currentTimeMillis() > (lastPairingTime + 60000)) {
			handler.postDelayed(permitJoiningTask, 1000);
		}
		// These are one-shot posts. The loop continues only because each poll response calls
		// startPolling again, so the hint text advances once per round.
		handler.postDelayed(statusPollTask, 5000);
		handler.postDelayed(messageCycleTask, 3000);
	}

	/**
	 * Shows the hint for the given index with a fade animation; index values without a branch
	 * leave the text unchanged.
	 */
	private void updateStatusText(int index, String deviceType) {
		Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.aa_fade);

		if(deviceType != null) {
			if (deviceType.equals("10036")) {
				// The index runs 1 to 3 and is reset to 0 on the last hint, so the next increment
				// shows the first hint again. Device 9001 wraps after 2. Other types never reset and
				// get no text change.
				if (index == 1) {
					subtitleView.setText(R.string.gateway_connected);
					subtitleView.startAnimation(fadeAnim);
				} else if (index == 2) {
					subtitleView.setText(R.string.ge_bulb_guide_screw);
					subtitleView.startAnimation(fadeAnim);
				} else if (index == 3) {
					subtitleView.setText(R.string.ge_bulb_guide_flash);
					subtitleView.startAnimation(fadeAnim);
					messageIndex = 0;
				}

			} else if (deviceType.equals("10035")) {
				if (index == 1) {
					subtitleView.setText(R.string.gateway_connected);
					subtitleView.startAnimation(fadeAnim);
				} else if (index == 2) {
					subtitleView.setText(R.string.centralite_plug);
					subtitleView.startAnimation(fadeAnim);
				} else if (index == 3) {
					subtitleView.setText(R.string.centralite_flash);
					subtitleView.startAnimation(fadeAnim);
					messageIndex = 0;
				}

			} else if (deviceType.equals("9001")) {
				// For 9001 each tick forces the font icon visible; its color is green at index 1
				// and dark blue at index 2.
				deviceIconView.setVisibility(View.VISIBLE);
				animDeviceImageView.setVisibility(View.GONE);

				if (index == 1) {
					subtitleView.setText(R.string.gateway_connected);
					subtitleView.startAnimation(fadeAnim);
					deviceIconView.setTextColor(currentActivity.getResources().getColor(R.color.people_power_green));
				} else if (index == 2) {
					subtitleView.setText(R.string.search_new_light);
					subtitleView.startAnimation(fadeAnim);
					deviceIconView.setTextColor(currentActivity.getResources().getColor(R.color.dark_blue));
					messageIndex = 0;
				}

			} else if (deviceType.equals("9002")) {
				// 9002 cycles three hints in the same way as 10036 and 10035.
				if (index == 1) {
					subtitleView.setText(R.string.gateway_connected);
					subtitleView.startAnimation(fadeAnim);
				} else if (index == 2) {
					subtitleView.setText(R.string.siren_power_on);
					subtitleView.startAnimation(fadeAnim);
				} else if (index == 3) {
					subtitleView.setText(R.string.siren_led_solid);
					subtitleView.startAnimation(fadeAnim);
					messageIndex = 0;
				}
			}
		}
	}

	private void updateDeviceImage(String deviceType) {
		// Other types keep the connect_your_sensors header set in initViews and the layout's default
		// images.
		if(deviceType != null) {
			if (deviceType.equals("10036")) {
				headerView.setText(R.string.ge_bulb_guide);
				deviceImageView.setBackgroundResource(R.drawable.device_ge_a19_led);
				deviceImageView.setVisibility(View.VISIBLE);
				animDeviceImageView.setVisibility(View.GONE);

			} else if (deviceType.equals("10035")) {
				// The buy button stays hidden for this type as well.
				buyButton.setVisibility(View.INVISIBLE);
				headerView.setText(R.string.centralite_plug_guide);
				deviceImageView.setVisibility(View.GONE);
				animDeviceImageView.setVisibility(View.VISIBLE);
				animDeviceImageView.setBackgroundResource(R.drawable.centarlite_animation);

				// The cast requires the drawable resource to be an animation list; reading the
				// background back after setBackgroundResource makes start() run the drawable being
				// shown.
				AnimationDrawable frameAnimation =
						(AnimationDrawable) animDeviceImageView.getBackground();
				frameAnimation.start();

			} else if (deviceType.equals("9001")) {
				headerView.setText(R.string.pair_new_light);
				animDeviceImageView.setVisibility(View.GONE);

			} else if (deviceType.equals("9002")) {
            	headerView.setText(R.string.siren_oobe_description);
				deviceImageView.setVisibility(View.GONE);
				animDeviceImageView.setVisibility(View.VISIBLE);
				animDeviceImageView.setBackgroundResource(R.drawable.siren_animation);

				AnimationDrawable frameAnimation =
						(AnimationDrawable) animDeviceImageView.getBackground();
				frameAnimation.start();
			}
		}
	}
}
