package com.ixrovik.presencepro.motion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.motion.detection.FrameDetector;
import com.motion.detection.PixelFrameDetector;
import com.motion.image.ImageConverter;
import com.ixrovik.presencepro.AlarmSoundPlayer;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.alarm.TaskListener;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Compares consecutive camera frames and shows frames with motion as an overlay. The first motion
 * starts a recording, which stops at max time, after 5 s of inactivity, or through stopDetection.
 */
public class MotionDetector extends MotionParams implements CameraController.StateListener {
	// Global Variables
	private int motionThreshold = 100;
	private Context context = null;
	private Activity activity = null;
	private int frameWidth = 320;
	private int frameHeight = 240;
	private boolean motionEnabled = false;
	private boolean frontCamera = false;
	private int audioStatus = 0;
	private MotionImageView overlayView = null;
	private Bitmap overlayBitmap = null;
	Handler uiHandler = null;

	private boolean recording = false;
	private boolean thumbnailRequested = false;
	private boolean motionDetected = false;
	private boolean uploading = false;
	private boolean alarmPending = false;
	private boolean alarmLocked = false;

	private long motionStartTime = 0L;
	private long resetTime = 0L;
	private long lastMotionTime = 0L;
	private long lastCheckTime = 0L;

	// Timer for Alarm Notification
	private Timer motionTimer = null;
	private TimerTask motionTask = null;

	// Alarm Timer
	private Timer alarmTimer = null;
	private TimerTask alarmTask = null;
	private AlarmSoundPlayer alarm = null;
	private ToggleListener alarmCallback = null;

	// We only use this when no motion is being detected and recording needs
	// to be stopped due to inactivity (delay until no motion is occurring).
	private Timer checkTimer = null;
	private TimerTask checkTask = null;

	private long recordStartTime = 0L;
	private long recordEndTime = 0L;
	private long sessionStartTime = 0L;
	private long pendingTime = 0L;
	private FrameDetector detector = new PixelFrameDetector();
	private boolean hasPreviousFrame = false;

	// Force the overlays to be cleared.
	final Runnable clearOverlayTask = new Runnable() {
		public void run() {
			try {
				overlayContainer.removeAllViews();
				Logger.debug("PPMotionDetectionProcess", "CLEARING SCREEN OF MOTION RECTANGLES!");

			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("PPMotionDetectionProcess", "ERROR CLEARING SCREEN OF MOTION RECTANGLES!");
			}
		}
	};

	private RelativeLayout overlayContainer;
	private TaskListener callback;
	private CameraController controller;

	public MotionDetector(Context motionActivity,
						  RelativeLayout motionView,
						  TaskListener motionCallBack,
						  CameraController controller) {
		this.context = motionActivity;
		activity = (Activity) motionActivity;
		overlayContainer = motionView;
		callback = motionCallBack;
		uiHandler = new Handler();

		overlayView = new MotionImageView(context);
		this.controller = controller;
		this.controller.setListener(this);
	}

	public void setFrameWidth(int imageWidth) {
		frameWidth = imageWidth;
	}

	public void setFrameHeight(int imageHeight) {
		frameHeight = imageHeight;
	}

	public void setMotionEnabled(boolean enable) {
		motionEnabled = enable;
		if (!enable) {
			detector.reset();
		}
	}

	public boolean isRunning() {
		return motionEnabled;
	}

	// Forgets the last frame, so detection starts again from the next one.
	public void prepare() {
		detector.reset();
	}

	public void start() {
		setMotionEnabled(true);
	}

	// Sets the motion recogition configuration.
	public void configureSensitivity(int sensitivity, int audioStatus) {
		motionEnabled = true;
		this.audioStatus = audioStatus;

		// Sensitivities 10, 20, 30 and 40 map to thresholds 3090, 6080, 9070 and 12060, rising
		// 2990 per step; any other value uses 100. This call also re-enables detection.
		switch (sensitivity) {
			case 10:
				motionThreshold = 3090;
				break;
			case 20:
				motionThreshold = 6080;
				break;
			case 30:
				motionThreshold = 9070;
				break;
			case 40:
				motionThreshold = 12060;
				break;
			default:
				motionThreshold = 100;
		}
	}

	// Stops the motion detection and recording...
	public void stopDetection() {
		// Clear the motion view.
		activity.runOnUiThread(clearOverlayTask);

		// Stop recording and cancel the timer.
		stopRecording();
		motionEnabled = false;
		recordingEnabled = false;

		// Cancels the notification time.
		if (motionTimer != null) {
			motionTimer.cancel();
			motionTimer = null;
		}

		// Cancels the update timer.
		if (motionTask != null) {
			motionTask.cancel();
			motionTask = null;
		}

		// Cancels the check timer.
		stopCheckTimer();
	}

	public void setAlarmPending(boolean bDone) {
		alarmPending = bDone;
	}

	public void setAlarmLocked(boolean bLock) {
		alarmLocked = bLock;
	}

	/**
	 * The alarm only sounds once a later frame shows motion, while not uploading and not locked.
	 */
	public void triggerAlarm() {
		alarmPending = true;

		// Check for alarm.
		startAlarmTimer();
	}

	// Stops the alarm timer and the alarm sound.
	public void cancelAlarm() {
		if (alarmTimer != null) {
			alarmTimer.cancel();
			alarmTimer = null;
		}

		if (alarmTask != null) {
			alarmTask.cancel();
			alarmTask = null;
		}

		// Stop the notification alarm.
		if (alarm != null) {
			alarm.stop();
		}
	}

	// Stops the alarm timer.
	public void stopAlarmTimer() {
		if (alarmTimer != null) {
			alarmTimer.cancel();
			alarmTimer = null;
		}

		if (alarmTask != null) {
			alarmTask.cancel();
			alarmTask = null;
		}

		Logger.debug("PPMotionDetectionProcess", "ALARM: stop Timer");
	}

	public void setFrontCamera(boolean isFrontCamera) {
		frontCamera = isFrontCamera;
	}

	// Process the data and check for motion.
	public void processFrame(byte[] data) {
		// Cleared on every frame, so timer threads see no motion while detection is disabled.
		motionDetected = false;
		if (motionEnabled) {
			detectMotion(data);
			long duration = System.currentTimeMillis() - sessionStartTime;
			// Once a recording has run 1500 ms from session start, one thumbnail capture is
			// requested; thumbnailRequested keeps it to one per recording.
			if (recording && duration >= 1500) {
				requestThumbnail();
			}
		}
	}

	public void processFrame(int[] data) {
		motionDetected = false;
		if (motionEnabled) {
			detectMotion(data);
			long duration = System.currentTimeMillis() - sessionStartTime;
			if (recording && duration >= 1500) {
				requestThumbnail();
			}
		}
	}

	private Bitmap mirrorBitmap(Bitmap bmp) {
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	private void detectMotion(byte[] data) {
		// Stop recording once the max recording time is reached.
		if (recording && isMaxRecordTimeReached()) {
			stopRecording();

		} else {
			motionDetected = false;
			int width = controller.getWidth();
			int height = controller.getHeight();
			int[] currentImg = ImageConverter.toRgb(data, width, height);

			// A recording only starts when the detector already holds a previous frame, so the
			// first frame after a reset cannot start one.
			if (detector.getPrevious() == null) {
				hasPreviousFrame = false;
			} else {
				hasPreviousFrame = true;
			}

			// Detect.
			detector.setThreshold(motionThreshold);
			motionDetected = detector.detect(currentImg, width, height);

			// Initialize the overlay view.

			if (motionDetected){

				// Remember when motion was last seen for the inactivity check.
				if ( recordMaxIgnored ) {
					lastMotionTime = System.currentTimeMillis();
				}

				if ( overlayBitmap == null ) {
					overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}

				// Set the data.
				overlayBitmap.setPixels(currentImg, 0, width, 0, 0, width, height);

				// Check for flip and handle accordingly.
				if (frontCamera) {
					// Front-camera frames are flipped left to right. mirrorBitmap returns a new
					// bitmap, which replaces overlayBitmap.
					overlayBitmap = mirrorBitmap(overlayBitmap);
				}

				overlayView.setImageBitmap(overlayBitmap);
				overlayView.setVisibility(View.VISIBLE);

			} else {

				if (overlayBitmap != null) {
					overlayBitmap.recycle();
					overlayBitmap = null;
				}

				// Now set the view to hidden.
				overlayView.setVisibility(View.GONE);
			}

			// Adding the motion view.

			if ( overlayContainer.getChildCount() == 0 ) {
				RelativeLayout.LayoutParams m_LayoutParams = new RelativeLayout.LayoutParams(frameSize.x, frameSize.y);
				m_LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				overlayView.setLayoutParams( m_LayoutParams );
				overlayContainer.addView(overlayView);
			}

			// motionStartTime == 0 lets only the first motion since the last stop start a
			// recording; stopRecording resets it. recordingEnabled must also be set again after
			// each stop.
			synchronized (this) {
				if (hasPreviousFrame &&
						!recording && motionDetected && recordingEnabled && motionStartTime == 0) {
					motionStartTime = System.currentTimeMillis();
					startMotionTimer();
					startRecording();
				}
			}
		}
	}

	private void detectMotion(int[] data) {
		// Stop recording once the max recording time is reached.
		if (recording && isMaxRecordTimeReached()) {
			stopRecording();

		} else {
			motionDetected = false;
			int width = controller.getWidth();
			int height = controller.getHeight();

			if (detector.getPrevious() == null) {
				hasPreviousFrame = false;
			} else {
				hasPreviousFrame = true;
			}

			// Detect.
			detector.setThreshold(motionThreshold);
			motionDetected = detector.detect(data, width, height);

			// Initialize the overlay view.
			if ( motionDetected ) {

				// Remember when motion was last seen for the inactivity check.
				if ( recordMaxIgnored ) {
					lastMotionTime = System.currentTimeMillis();
				}

				if (data == null) {
					throw new NullPointerException();
				}

				if ( overlayBitmap == null ) {
					overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}

				// Set the data.
				overlayBitmap.setPixels(data, 0, width, 0, 0, width, height);

				// Check for flip and handle accordingly.
				if (frontCamera) {
					overlayBitmap = mirrorBitmap(overlayBitmap);
				}

				overlayView.setImageBitmap(overlayBitmap);
				overlayView.setVisibility(View.VISIBLE);

			} else {

				if (overlayBitmap != null) {
					overlayBitmap.recycle();
					overlayBitmap = null;
				}

				// Now set the view to hidden.
				overlayView.setVisibility(View.GONE);
			}

			// Adding the motion view.

			if ( overlayContainer.getChildCount() == 0 ) {
				RelativeLayout.LayoutParams m_LayoutParams = new RelativeLayout.LayoutParams(frameSize.x, frameSize.y);
				m_LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				overlayView.setLayoutParams( m_LayoutParams );
				overlayContainer.addView(overlayView);
			}

			synchronized (this) {
				if (hasPreviousFrame &&
						!recording &&
						motionDetected &&
						recordingEnabled &&
						motionStartTime == 0) {
					motionStartTime = System.currentTimeMillis();
					startMotionTimer();
					startRecording();
				}
			}
		}
	}

	/**
	 * Example: motion last seen at 10,000 and checked at 15,200 gives 5,200 ms, which is at least
	 * 5,000, so the check returns true.
	 */
	private boolean isNoMotionTimeout() {
		long inactiveTime = lastCheckTime - lastMotionTime;
		return (inactiveTime >= 5000);
	}

	private int getRecordedSeconds() {
		// Whole seconds, truncated, so 12,900 ms gives 12.
		int diff = (int) ( (recordEndTime - recordStartTime) / 1000L );
		return diff;
	}

	private boolean isMaxRecordTimeReached() {
		long diff = System.currentTimeMillis() - recordStartTime;
		// With maxRecordTime 0, a recording stops after 500 ms.
		return (diff >= (maxRecordTime * 1000 + 500) );
	}

	private void startRecording() {

		try {
			// Detection is off while the recording starts. If controller.startRecording throws,
			// detection is on again and no recording is reported or timed.
			motionEnabled = false;
			controller.startRecording();

			sessionStartTime = System.currentTimeMillis();
			recordStartTime = System.currentTimeMillis();
			recording = true;
			thumbnailRequested = false;

			motionEnabled = true;

		} catch (Exception ex) {
			ex.printStackTrace();
			motionEnabled = true;
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				callback.onRecordingStarted();
			}
		});

		startCheckTimer();
	}

	// If we get no motion details we will check
	// and automatically disable the recording on
	// timeout.
	private void startCheckTimer() {
		// Polls every 500 ms from now. It acts only when recordMaxIgnored is set; otherwise this
		// timer never stops a recording.
		checkTimer = new Timer();
		checkTask = new TimerTask() {
			public void run() {
				if (hasPreviousFrame && !motionDetected && recordMaxIgnored) {
					lastCheckTime = System.currentTimeMillis();
					if (isNoMotionTimeout()) {
						stopRecording();
					}
				}
			}
		};

		checkTimer.schedule(checkTask, 0, 500);
	}

	private void stopCheckTimer() {
		if (checkTimer != null) {
			checkTimer.cancel();
			checkTimer = null;
		}

		if (checkTask != null) {
			checkTask.cancel();
			checkTask = null;
		}
	}

	private void requestThumbnail() {
		if (recording && !thumbnailRequested) {
			controller.captureThumbnail();
			thumbnailRequested = true;
		}
	}

	private synchronized void stopRecording() {
		// The recording guard makes repeat calls from the frame thread and the check timer stop
		// only once. The resets below let the next motion start a new recording.
		if (recording) {
			recording = false;
			recordingEnabled = false;
			motionStartTime = 0L;
			resetTime = 0L;
			lastMotionTime = 0L;
			lastCheckTime = 0L;
			recordEndTime = System.currentTimeMillis();

			motionEnabled = false;
			stopCheckTimer();
			controller.stopRecording();

			motionEnabled = true;

		}
	}

	/**
	 * Calls onMotionStarted immediately. Then, every getMotionNotifyInterval() seconds, it calls onMotionContinues
	 * while motion continues, or onMotionStopped once and cancels itself when motion stops. An interval
	 * of 0 or less makes Timer.schedule throw IllegalArgumentException.
	 */
	private void startMotionTimer() {
		if (motionTimer != null) {
			motionTimer.cancel();
		}

		if (motionTask != null) {
			motionTask.cancel();
		}

		motionTimer = new Timer();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				callback.onMotionStarted();
			}
		});

		motionTask = new TimerTask() {
			public void run() {
				// If there is motion.
				if (motionDetected) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							callback.onMotionContinues();
						}
					});

				} else {

					activity.runOnUiThread(new Runnable() {
						public void run() {
							callback.onMotionStopped();
						}
					});

					this.cancel();

					if (motionTimer != null) {
						motionTimer.cancel();
						motionTimer = null;
					}
				}
			}
		};

		motionTimer.schedule(motionTask, 0, PPApp.settings.getMotionNotifyInterval() * 1000);
	}

	// Checks every second whether an alarm should sound for detected motion;
	// while uploading, a playing alarm is stopped instead.
	private void startAlarmTimer() {
		stopAlarmTimer();
		alarmTimer = new Timer();
		alarmTask = new TimerTask() {
			public void run() {
				if (motionDetected && !uploading) {
					Logger.debug("PPMotionDetectionProcess", "CHECK ALARM = " + alarmPending );

					if ( alarmPending && !alarmLocked ) {

						// With setting 1, the player is rebuilt and this timer stops. Any other
						// value creates the player once or updates its ring count, and polling
						// continues.
						if (PPLocalCameraActivity.deviceCommand.getMotionActivatedAlarm() == 1) {
							releaseAlarm();
							alarm = new AlarmSoundPlayer(context, PPLocalCameraActivity.deviceCommand.getMotionActivatedAlarm(), alarmCallback);
							callback.onAlarmStarted();
							stopAlarmTimer();

						} else {

							if (alarm == null) {
								alarm = new AlarmSoundPlayer(context, PPLocalCameraActivity.deviceCommand.getMotionActivatedAlarm(), alarmCallback);

							} else {
								alarm.setRingTimes(PPLocalCameraActivity.deviceCommand.getMotionActivatedAlarm());
							}
						}

						// Cleared after either path, so each triggerAlarm sounds at most once.
						alarmPending = false;
					}

				} else if ( motionDetected && uploading && alarm != null ) {
					alarm.stop();
				}
			}
		};

		alarmTimer.schedule(alarmTask, 0, 1000);
	}

	// Need to allow the release of the alarm under certain conditions.
	public void releaseAlarm() {
		if (alarm != null) {
			alarm.stop();
			alarm.release();
			alarm = null;
		}
	}

	public void stopMotionDetection() {
		stopDetection();
	}

	// Marks whether a recording is being uploaded.
	public void setUploading(boolean bUplodaing) {
		uploading = bUplodaing;
	}

	public boolean isUploading() {
		return uploading;
	}

	@Override
	public void onThumbnailSaved() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Hands the thumbnail path to callback.onThumbnailSaved on the UI thread.
				callback.onThumbnailSaved(controller.getThumbPath());
			}
		});
	}

	@Override
	public void onVideoSaved() {
		// Runs on a new thread, so onVideoSaved is not on the UI thread. uploading is set
		// afterwards, and from then on the alarm timer stops alarms instead of starting them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PPLocalCameraActivity.isStreamingActive = false;
				int recordedSeconds = getRecordedSeconds();
				callback.onVideoSaved(controller.getVideoPath(),recordedSeconds);
				uploading = true;

			}
		}).start();
	}

	public void setAlarmCallback(ToggleListener alarmActionCallback) {
		alarmCallback = alarmActionCallback;
	}
}
