/*
 * Plays a looping setup video with timed subtitles while polling the device service until a
 * gateway, then a sensor, finishes setup. onCreate reads intent extras to choose the video and
 * screen texts, and startVideo prepares the VideoView; onPrepared sizes the view, starts a
 * SubtitleLoader and begins playback. onResume registers the ResponseHandler and calls
 * schedulePolling, whose device requests return through onSuccess or onFailure, and both of those
 * reschedule, forming a loop that onPause breaks. A connected gateway switches the screen to the
 * sensor video, and an activated sensor turns pairing off, opens the scenarios screen and
 * finishes.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import subtitleFile.Caption;
import subtitleFile.FormatSRT;
import subtitleFile.TimedTextObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.presencepro.views.store.PPMarketWebViewActivity;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;

/**
 * Also acts as the ResponseListener for its own ResponseHandler, so device-service replies arrive
 * in onSuccess and onFailure.
 */
public class PPGateWayVideoActivity extends Activity implements ResponseListener {

	public final static String TAG = PPGateWayVideoActivity.class.getSimpleName();
	/**
	 * Static reference to the live instance, used as an intent context by the Buy listener and
	 * openScenarios; onDestroy clears it only if it still points at the instance being destroyed,
	 * so a newer instance keeps its reference.
	 */
	public static  Context sContext = null;
	private final DeviceManager deviceService = DeviceManager.getInstance();
	private final ResponseHandler requestHandler = new ResponseHandler(this);
	/**
	 * Posted to requestHandler 5000 ms after each schedulePolling call to request the device list;
	 * created once and reused so removeCallbacks can find it.
	 */
	private Runnable pollRunnable = null;
	/**
	 * Re-sends permitJoining true while the sensor video is shown; posted 1000 ms after a poll,
	 * but not within 60000 ms of the last successful send-command reply.
	 */
	private Runnable pairingRunnable = null;
	private Button cancelButton = null;
	private Button buyButton = null;
	private Button faqButton = null;
	private VideoView videoView = null;
    private TextView headerText = null;
	/**
	 * Set in onPrepared; while null, subtitleRunnable skips reading the playback position.
	 */
	private MediaPlayer mediaPlayer = null;
	private TextView sensorNameText = null;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private float aspectRatio = 0;
	/**
	 * Drives the 100 ms subtitle loop; onPause sets it to null to end the loop and onResume builds
	 * a new one, so null here means the screen is paused.
	 */
	private Handler handler = new Handler();
	private final ActivityStack activityStack = ActivityStack.getInstance();

	private TimedTextObject subtitles;
	private TextView subtitlesText;
	private SubtitleLoader subtitleLoader;
	/**
	 * Selects both the clip and its subtitle file; it starts as the gateway video and changes to
	 * the sensor video once the gateway connects.
	 */
	private int videoResourceId = R.raw.new_gateway;
	/**
	 * Playback position in milliseconds restored from saved state and applied on every prepare; 0
	 * on a fresh start.
	 */
	private int savedPosition = 0;
	/**
	 * Time of the last successful send-command reply, in ms since the epoch; 0 means pairing may
	 * be sent right away.
	 */
	private long lastCommandTime = 0;
	private String deviceId = "", storeUrl = "", deviceName = "";
	private int deviceType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.gateway_video_activity);

		sContext = this;
		initViews();
		// Screen size must be known before startVideo, because onPrepared lays out the video from
		// the stored width and height.
		updateScreenSize();
		startVideo();
	}

	private void updateScreenSize() {
		Point ptSize = new Point();

		// getRealSize reports the full display including system decoration areas on API 17 and
		// later; older versions fall back to the usable area.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.getWindowManager().getDefaultDisplay().getRealSize(ptSize);
		} else {
			this.getWindowManager().getDefaultDisplay().getSize(ptSize);
		}

		this.screenWidth = ptSize.x;
		this.screenHeight = ptSize.y;
	}

	/**
	 * Initialize activity layout
	 */
	public void initViews(){
		//call button resource
		this.cancelButton = (Button) findViewById(R.id.btn_cancel);
		this.buyButton = (Button) findViewById(R.id.btn_buy);
		this.faqButton = (Button) findViewById(R.id.btn_faq);

		this.headerText = (TextView) findViewById(R.id.tv_header);
        this.videoView = (VideoView) findViewById(R.id.vv_example_video);
        this.subtitlesText = (TextView) findViewById(R.id.tv_subtitles);
        this.sensorNameText = (TextView) findViewById(R.id.tv_sensor_name);

        /** Getting Intent */
        Intent intent = getIntent();

		// getExtras() is read without a null check, so this screen expects to be started with at
		// least one extra.
		if(intent.getExtras().containsKey("VideoResourceID")) {
			this.videoResourceId = intent.getIntExtra("VideoResourceID", R.raw.new_gateway);
			this.videoResourceId = intent.getIntExtra("VideoResourceID", R.raw.new_sensor);
		}
		if(intent.getExtras().containsKey("DeviceID")) {
			/** Getting Current DeviceID  **/
			this.deviceId = intent.getStringExtra("DeviceID");
		}
		if(intent.getExtras().containsKey("DeviceType")) {
			/** Getting Current DeviceType  **/
			this.deviceType = intent.getIntExtra("DeviceType", 0);
		}
		if(intent.getExtras().containsKey("StoreURL")) {
			/** Getting Current StoreURL  **/
			this.storeUrl = intent.getStringExtra("StoreURL");
		}
		if(intent.getExtras().containsKey("DeviceName")) {
			/** Getting Current DeviceName  **/
			this.deviceName = intent.getStringExtra("DeviceName");
		}

		// The sensor video gets a header chosen by device type plus a line naming the device; the
		// gateway video shows a fixed prompt instead.
		if (videoResourceId == R.raw.new_sensor) {
			if(this.deviceType == 10038){
				this.headerText.setText(R.string.connect_your_sensors_paring_button);
			} else {
				this.headerText.setText(R.string.connect_your_sensors);
			}
			if (deviceName != null && deviceName.equals("")) {
				sensorNameText.setText(getString(R.string.ready_add_device));
			} else {
				sensorNameText.setVisibility(View.VISIBLE);
				// Names beginning with a lowercase a, e, i, o or u take the sensor_name_an format
				// string; all others, including capitalised vowels, take sensor_name.
				if (deviceName.startsWith("a") || deviceName.startsWith("e") || deviceName.startsWith("i") || deviceName.startsWith("o") || deviceName.startsWith("u")) {
					sensorNameText.setText(String.format(sContext.getString(R.string.sensor_name_an), deviceName));
				} else {
					sensorNameText.setText(String.format(sContext.getString(R.string.sensor_name), deviceName));
				}
			}
		} else {
			this.sensorNameText.setText(this.getString(R.string.connect_gateway));
		}

		// An empty store URL hides the Buy button while keeping its space; any other non-null URL
		// shows it and passes the URL to the store web view.
		if(storeUrl != null && storeUrl.equals("") && buyButton != null){
			buyButton.setVisibility(View.INVISIBLE);
		} else if(storeUrl != null && buyButton != null){
			buyButton.setVisibility(View.VISIBLE);
			//"Buy" button opens the store page
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(sContext, PPMarketWebViewActivity.class);
					intent.putExtra("URL",storeUrl);

					startActivity(intent);
				}
			});
		}

		//"Cancel" button closes the screen
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		if (this.faqButton != null) {
			this.faqButton.setVisibility(View.VISIBLE);
			this.faqButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent itFaq = new Intent(PPGateWayVideoActivity.this, PPSettingFaqActivity.class);
					// The FAQ screen receives the numeric device type as a string under the
					// DEVICEID key, together with the PRODUCT_FAQ flag.
					String sDeviceType = Integer.toString(PPGateWayVideoActivity.this.deviceType);
					itFaq.putExtra("DEVICEID", sDeviceType);
					itFaq.putExtra("PRODUCT_FAQ", true);
					startActivity(itFaq);
				}
			});
		}
	}

	private void startVideo() {
		try {
			// Raw resources are addressed by an android.resource URI built from the package name
			// and the numeric resource id.
			String uriPath = "android.resource://" + getPackageName() + "/" + videoResourceId;
			this.videoView.setMediaController(null);
			this.videoView.setVideoURI(Uri.parse(uriPath));
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
			e.printStackTrace();
		}

		this.videoView.requestFocus();

		// when it's ready to play, call  - onPrepared
		this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Kept so subtitleRunnable can read the player's position.
				PPGateWayVideoActivity.this.mediaPlayer = mp;

				mp.setLooping(true);

				PPGateWayVideoActivity.this.videoWidth = mp.getVideoWidth();
				PPGateWayVideoActivity.this.videoHeight = mp.getVideoHeight();
				// Width over height, e.g. 1920x1080 gives about 1.78; updateVideoLayout uses it to
				// derive the portrait width.
				PPGateWayVideoActivity.this.aspectRatio = (float) videoWidth / (float) videoHeight;

				updateVideoLayout(); // this is the core part for fitting and
				// adapting vedio view

				PPGateWayVideoActivity.this.cancelTasks();
				PPGateWayVideoActivity.this.subtitleLoader = new SubtitleLoader();
				PPGateWayVideoActivity.this.subtitleLoader.execute();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
				}

				// Seeks to the restored position, or 0 on a fresh start, before playback begins.
				PPGateWayVideoActivity.this.videoView.seekTo(savedPosition);
				PPGateWayVideoActivity.this.videoView.start();
			}
		});

	}

	public void updateVideoLayout() {
		//Layout Params for VideoView
		///
		/// In portrait the video fills the screen height and is shifted left by a sixth of its width
		///
		int heightAdjust = 0;
		int widthAdjust = 0;
		// Example: screenHeight 1920 with ratio 16/9 gives height 1921 and width 3415; a third of
		// the width is 1138, so the view moves 569 px left.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			//Adjust Height/Width relative to the ratio of the video
			heightAdjust = this.screenHeight + 1;
			widthAdjust = (int) ((float) heightAdjust * this.aspectRatio);

			int removeSize = widthAdjust / 3;
			int translation = removeSize / 2;

			ViewGroup.LayoutParams lp = this.videoView.getLayoutParams();
			lp.height = heightAdjust;
			lp.width = widthAdjust;

			//Scale Video
			videoView.setLayoutParams(lp);

			//Pan video left
			videoView.setTranslationX(-translation);
			videoView.requestLayout();
		} else {
			// Landscape ignores the aspect ratio and uses the screen size directly, clearing any
			// portrait translation.
			heightAdjust = this.screenHeight;
			widthAdjust = this.screenWidth;

			ViewGroup.LayoutParams lp = this.videoView.getLayoutParams();
			lp.height = heightAdjust;
			lp.width = widthAdjust;


			//Scale Video to the screen
			videoView.setLayoutParams(lp);

			//No panning
			videoView.setTranslationX(0);

			videoView.requestLayout();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The screen size is re-read first because updateVideoLayout works from the stored width
		// and height.
		updateScreenSize();
		updateVideoLayout();
	}

	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

		switch (reqid) {
            case 150:
            case 151:
            case 159:
            case 165: {
                boolean isContinuing = true;

                // Gateway stage: a connected gateway swaps to the sensor video while isContinuing
                // stays true, so polling goes on for the sensor. Sensor stage: an activated sensor
                // ends polling and leaves the screen.
                if (this.videoResourceId == R.raw.new_gateway) {
                    if (deviceService.isDeviceConnected(deviceId)) {
                        this.onSetupComplete();
                    }
                } else {
                    if (deviceService.isSensorActivated()) {
                        isContinuing = false;
                        this.onSetupComplete();
                    }
                }

                if (isContinuing) {
                    // onFailure reschedules as well, so a failed request does not end polling.
                    this.schedulePolling();
                }

                Logger.debug(TAG, "=========== SUCCESS");
                break;
            }

            case 171: { // REQ_PUT_SEND_COMMAND
                // Recording the time makes schedulePolling hold back the pairing request for the
                // next 60000 ms.
                this.lastCommandTime = System.currentTimeMillis();
                Logger.debug(TAG, "REQ_PUT_SEND_COMMAND");
                break;
            }
        }
	}

	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {
            case 150:
            case 151:
            case 159:
            case 165: {
                Logger.error(TAG, "=========== FAILURE");
                this.schedulePolling();
                break;
            }

            case 171: { // REQ_PUT_SEND_COMMAND
                Logger.error(TAG, "REQ_PUT_SEND_COMMAND FAILURE");
                break;
            }
        }
	}

	/**
	 * Call when the device has completed the setup process
	 */
	public void onSetupComplete() {
		// Gateway branch: stops the subtitle loop, updates the texts and restarts with the sensor
		// clip; startVideo triggers a new prepare, which loads the sensor subtitles.
		if(this.videoResourceId == R.raw.new_gateway) {
			if(handler != null) {
				handler.removeCallbacks(this.subtitleRunnable);
			}
			this.sensorNameText.setText(getString(R.string.ready_add_device));
            this.headerText.setText(R.string.connect_your_sensors);
			if(this.videoView.isPlaying()) {
				this.videoView.stopPlayback();
			}
			this.videoResourceId = R.raw.new_sensor;
			this.startVideo();
		} else {
			// Sensor branch: the pending poll is removed so no new request goes out, pairing is
			// turned off, every stacked activity is closed, and the scenarios screen opens before
			// this one finishes.
			this.requestHandler.removeCallbacks(pollRunnable);

			this.setPermitJoining(false);
			this.activityStack.finishAll();

            openScenarios();

			finish();
		}
	}

    private void openScenarios() {
        // Nothing opens if the device service reports no activated sensor.
        PPDeviceInfoModel activatedSensor = deviceService.getActivatedSensor();
        if(activatedSensor != null) {
            String sDeviceType = Integer.toString(activatedSensor.nDeviceType);
            String sDescription = activatedSensor.sDescription;
            String sDeviceId = activatedSensor.sDeviceId;

            Intent intent = new Intent(PPGateWayVideoActivity.sContext, PPScenariosActivity.class);
            intent.putExtra("DEVICEID", sDeviceId);
            intent.putExtra("TITLE", sDescription);
            // The device type is passed as a string, alongside an isOOBE flag set to true.
            intent.putExtra("DEVICETYPE", sDeviceType);
            intent.putExtra("isOOBE", true);
            this.startActivity(intent);
        }
    }

	private void schedulePolling() {
		// Both runnables are created once and reused so removeCallbacks in onPause and
		// onSetupComplete can cancel them.
		if(this.pollRunnable == null) {
			this.pollRunnable = new Runnable() {
				@Override
				public void run() {
					deviceService.requestDevices(TAG);
				}
			};
		}
		if(this.videoResourceId == R.raw.new_sensor) {
			if(this.pairingRunnable == null) {
				this.pairingRunnable = new Runnable() {
					@Override
					public void run() {
						setPermitJoining(true);
					}
				};
			}

			// Example: a send-command reply at t=0 blocks the pairing post at polls near 5 s and
			// 30 s; the first poll after 60 s posts it again.
			if (System.currentTimeMillis() > this.lastCommandTime + 60000) {
				this.requestHandler.postDelayed(this.pairingRunnable, 1000);
			}
		}

		// Each call posts one poll; the reply's onSuccess or onFailure calls back in, so polling
		// repeats about every 5 s until the callbacks are removed.
		this.requestHandler.postDelayed(this.pollRunnable, 5000);
	}

	public void setPermitJoining(boolean pair) {
		String s_pair = pair ? "true" : "false";
		Logger.debug(TAG, "REQ_PUT_DEVICE_PARAMETER: PAIRING SENT");
		// The boolean is sent as the string "true" or "false" for the permitJoining parameter of
		// deviceId.
		deviceService.setDeviceParameter(TAG, "permitJoining", s_pair, this.deviceId);
	}

	public void cancelTasks() {

		if(handler != null) {

			// The loader is cancelled here only while the handler exists, that is while the screen
			// is not paused; onPause cancels it itself.
			handler.removeCallbacks(subtitleRunnable);

			if(subtitleLoader != null) {
				subtitleLoader.cancel(true);
			}
		}
	}

	/**
	 * This method help to save video orientation state and when user rotate the screen
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		// Stores the current playback position in the state bundle so you can
		// resume playback right where left off.
		savedInstanceState.putInt("Position", this.videoView.getCurrentPosition());
		this.videoView.pause();
	}

	/**
	 * This help to resume playback for the video when user return back
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The stored position also feeds onPrepared, which seeks again once the player is ready.
		this.savedPosition = savedInstanceState.getInt("Position");
		this.videoView.seekTo(savedPosition);
	}

	@Override
	protected void onResume() {
		super.onResume();

		/**
		 * Update service manager
		 */
		this.deviceService.registerHandler(this.requestHandler, TAG);

		// Registration comes first so the poll replies reach this activity's handler.
		this.schedulePolling();

		// The handler is null only after onPause; rebuilding it restarts the subtitle loop when
		// subtitles are already parsed, otherwise the loader starts the loop when it finishes.
		if (this.handler == null) {
			this.handler = new Handler();
			if (this.subtitles != null) {
				this.handler.post(this.subtitleRunnable);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sContext == this) {
			sContext = null;
		}
	}

	/**
	 * Stops polling, pairing and subtitle updates
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.deviceService.unregisterHandler(TAG);

		this.requestHandler.removeCallbacks(pollRunnable);
		this.requestHandler.removeCallbacks(pairingRunnable);

		// Pairing is switched off whenever the screen leaves the foreground; in the sensor stage,
		// schedulePolling in onResume posts it again.
		this.setPermitJoining(false);

		if(this.handler != null) {
			this.handler.removeCallbacks(this.subtitleRunnable);

			// Nulling the handler also keeps a run already in progress from reposting itself.
			this.handler = null;

			if(subtitleLoader != null) {
				subtitleLoader.cancel(true);
			}
		}
	}

	// Shows the subtitle matching the current playback position every 100 ms
	private Runnable subtitleRunnable = new Runnable() {
        @Override
        public void run() {
        	// Skips the lookup until a player exists and is playing, but still reschedules below.
        	if(mediaPlayer != null && mediaPlayer.isPlaying()) {
        		int currentPos = mediaPlayer.getCurrentPosition();
				// Get collection of subtitles from subtitle file
				Collection<Caption> sC = subtitles.captions.values();
				// For each entry in the collection of subtitles
				for (Caption timedText : sC) {
					// If the map current progress of the video is inside the subtitle sequence
					if (currentPos >= timedText.start.mseconds
							&& currentPos <= timedText.end.mseconds) {
						showSubtitle(timedText);
						break;
					} else if (currentPos > timedText.end.mseconds) {
						showSubtitle(null);
					}
				}
			}

            if(handler != null) {
                handler.postDelayed(subtitleRunnable, 100);
            }
        }
    };

	// Shows a subtitle on screen
	public void showSubtitle(Caption s) {
		// null hides the line; otherwise the caption content is rendered as HTML.
		if (s == null) {
			subtitlesText.setVisibility(View.INVISIBLE);
		} else {
			subtitlesText.setText(Html.fromHtml(s.content));
			subtitlesText.setVisibility(View.VISIBLE);
		}
	}

	// Loads subtitles from raw resources and parses them
	public class SubtitleLoader extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				int id = R.raw.new_gateway_sub;
				String name = "new_gateway_sub.srt";
				// Check language
				if (Locale.getDefault().getLanguage().equals("zh")) {
					name = "new_gateway_sub_zh.srt";
					id = R.raw.new_gateway_sub_zh;
				}

				// The sensor video overrides the gateway choice with its own subtitle pair.
				if (videoResourceId == R.raw.new_sensor) {
					id = R.raw.new_sensor_sub;
					name = "new_sensor_sub.srt";
					if (Locale.getDefault().getLanguage().equals("zh")) {
						name = "new_sensor_sub_zh.srt";
						id = R.raw.new_sensor_sub_zh;
					}
				}

				InputStream in = getResources().openRawResource(id);

				FormatSRT formatSRT = new FormatSRT();
				// A failure leaves subtitles unchanged, so before the first successful load it
				// stays null and no loop starts.
				subtitles = formatSRT.parseFile(name, in);

			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(TAG, "error in importing subs");
			}

			return null;
		}

		/**
		 * Runs on the UI thread, clears old text and starts the subtitle loop; if the screen is
		 * paused the handler is null and onResume starts the loop instead.
		 */
		protected void onSubtitlesLoaded(Void response) {
			if (subtitles != null) {
				subtitlesText.setText("");
				if (handler != null) {
					handler.post(subtitleRunnable);
                }
            }
            super.onPostExecute(response);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onSubtitlesLoaded(aVoid);
        }
    }
}
