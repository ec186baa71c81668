/*
 * Shows the launch screen where the user picks sign-in, registration or server URL settings over a
 * looping intro video sized as a square. onCreate sends three click targets to one shared
 * listener, records the orientation and screen size, then prepares the video; playback starts only
 * once the media player reports it is prepared. onResume picks which logo, button and settings
 * entry to show from the configured server URL, and five background taps reveal the settings
 * entry. Each child screen is started for a result, and a canceled sign-in or registration closes
 * this screen.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;

public class PPRegisterOrSigninActivity extends Activity
{
	private static final String logTag = PPRegisterOrSigninActivity.class.getSimpleName();

	private boolean zooming = false;

	private RelativeLayout signInLayout;
	private Button newUserButton;
	private RelativeLayout urlSettingLayout;

	private ImageView developerLogo, presenceLogo;

	int unusedCounterA = 0;
	int unusedCounterB = 0;

	/**
	 * Counts background touch-downs since the last onResume; the settings entry appears when it
	 * reaches exactly five.
	 */
	int tapCount = 0;

	/**
	 * 0 means no gesture, 1 a one-finger drag and 2 a two-finger pinch; onTouchEvent sets it on
	 * down and up events and reads it on each move.
	 */
	int touchMode = 0;
	int lastTouchX = 0, currentTouchX = 0;
	int lastTouchY = 0, currentTouchY = 0;
	/**
	 * Playback position in milliseconds, stored in the bundle on save and read back on restore;
	 * the prepared listener seeks to it, so a recreated screen resumes the video where it left
	 * off.
	 */
	private int savedVideoPosition = 0;

	/**
	 * Pinch baseline and latest finger spacing in pixels; the baseline moves down each time the
	 * fingers close by more than 150 pixels.
	 */
	float pinchStartDistance = 1.0f, currentPinchDistance = 1.0f;

	private VideoView videoView = null;
	private int videoWidth = 0;
	private int videoHeight = 0;

	private int screenWidth = 0;
	private int screenHeight = 0;

	private float videoAspectRatio = 0;

	private int orientation = Configuration.ORIENTATION_PORTRAIT;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.rl_register_signin);

		signInLayout = (RelativeLayout) findViewById(R.id.rl_sign_in);
		newUserButton = (Button) findViewById(R.id.btn_new_user);

		urlSettingLayout = (RelativeLayout) findViewById(R.id.rl_url_setting);
		TextView settingIcon = (TextView) findViewById(R.id.iv_url_setting);
		settingIcon.setTypeface(PPApp.iconTypeface);
		settingIcon.setText("\uEA58");

		videoView = (VideoView) findViewById(R.id.vv_launch_video);
		developerLogo = (ImageView) findViewById(R.id.iv_presence_developer_logo);
		presenceLogo = (ImageView) findViewById(R.id.iv_presence_logo);

		signInLayout.setOnClickListener(clickListener);
		newUserButton.setOnClickListener(clickListener);
		urlSettingLayout.setOnClickListener(clickListener);

		// Orientation must be known before the video is sized, since fitVideoToScreen branches on
		// it.
		orientation = this.getResources().getConfiguration().orientation;
		measureScreen();
		setupVideoView();
	}

	private void measureScreen()
	{
		/*
		 * Getting window size programatically
		 */
		Point ptSize = new Point();
		// getRealSize exists from API 17 and includes system bar areas; older devices fall back to
		// getSize.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			this.getWindowManager().getDefaultDisplay().getRealSize(ptSize);
		}
		else
		{
			this.getWindowManager().getDefaultDisplay().getSize(ptSize);
		}

		screenWidth = ptSize.x;
		screenHeight = ptSize.y;
	}

	private void setupVideoView()
	{
		// A failure to set the video source is logged and swallowed, so the screen still shows
		// without video.
		try
		{
			videoView.setMediaController(null);
			videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/2131099661"));
		}
		catch (Exception e)
		{
			Logger.error(logTag, e.getMessage());
			e.printStackTrace();
		}

		videoView.requestFocus();
		// Video dimensions are known only once the player is prepared, so sizing, looping, seeking
		// and start all happen here.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();
				videoAspectRatio = (float) videoWidth / (float) videoHeight;

				fitVideoToScreen();

				mp.setLooping(true);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
				}
				videoView.seekTo(savedVideoPosition);
				videoView.start();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The position is kept in the field as well as the bundle, so a later prepare in the same
		// instance also resumes there.
		savedVideoPosition = videoView.getCurrentPosition();
		savedInstanceState.putInt("Position", savedVideoPosition);
		videoView.pause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		savedVideoPosition = savedInstanceState.getInt("Position");
		videoView.seekTo(savedVideoPosition);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Resetting here means the five taps must all happen within one visit to this screen.
		tapCount = 0;

		if ((videoView != null) && (videoView.isPlaying() == false))
		{
			videoView.resume();
		}

		newUserButton.setVisibility(View.VISIBLE);
		developerLogo.setVisibility(View.GONE);
		presenceLogo.setVisibility(View.VISIBLE);

		// Developer server: hide registration, show the developer logo and always show settings.
		// Public server: hide settings until the five-tap gesture. A null or any other URL: show
		// settings.
		if ((PPApp.getServerUrl() != null) && (PPApp.getServerUrl().equals("https://developer.cloud.example")))
		{
			newUserButton.setVisibility(View.GONE);
			developerLogo.setVisibility(View.VISIBLE);
			presenceLogo.setVisibility(View.GONE);
			urlSettingLayout.setVisibility(View.VISIBLE);
		}
		else if ((PPApp.getServerUrl() != null) && (PPApp.getServerUrl().equals("https://public.cloud.example")))
		{
			urlSettingLayout.setVisibility(View.INVISIBLE);
		}
		else
		{
			urlSettingLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Masking strips the pointer index bits, so a second finger's down and up events match the
		// POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			lastTouchX = ((int) event.getX());
			lastTouchY = ((int) event.getY());
			tapCount += 1;
			if (tapCount == 5)
			{
				urlSettingLayout.setVisibility(View.VISIBLE);
				Logger.debug(logTag, "Setting icon VISIBLE");
			}
			Logger.debug(logTag, "ACTION_DOWN");
			touchMode = 1;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			touchMode = 2;
			currentPinchDistance = calculateSpacing(event);
			pinchStartDistance = calculateSpacing(event);
			break;

		// ACTION_UP falls through into the POINTER_UP handling, so lifting the last finger or any
		// extra finger ends the gesture.
		case MotionEvent.ACTION_UP:
			Logger.debug(logTag, "ACTION_UP=" + pinchStartDistance);
		case MotionEvent.ACTION_POINTER_UP:
			Logger.debug(logTag, "ACTION_POINTER_UP");
			touchMode = 0;
			zooming = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1)
			{
				currentTouchX = ((int) event.getX());
				currentTouchY = ((int) event.getY());

				// A move only counts as a drag step once either axis has moved more than 20
				// pixels, after which the last point is reset.
				if ((Math.abs(currentTouchX - lastTouchX) > 20) || (Math.abs(currentTouchY - lastTouchY) > 20))
				{
					lastTouchX = currentTouchX;
					lastTouchY = currentTouchY;
					Logger.debug(logTag, "ACTION_MOVE DRAG");
				}
			}
			else if (touchMode == 2)
			{
				currentPinchDistance = calculateSpacing(event);
				// Only closing the fingers registers: with a start spacing of 600 and a current
				// spacing of 440 the gap is 160, which exceeds 150, so 440 becomes the new
				// baseline.
				if (pinchStartDistance - currentPinchDistance > 150)
				{
					pinchStartDistance = currentPinchDistance;
					zooming = true;
					Logger.debug(logTag, "ACTION_MOVE ZOOM");
				}
			}
		default:
			break;
		}
		return true;
	}

	/**
	 * Needs at least two pointers; it is called only on a pointer-down event and on moves in pinch
	 * mode.
	 */
	private float calculateSpacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void fitVideoToScreen()
	{
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			DisplayMetrics displayMetrics = new DisplayMetrics();
			displayMetrics = getResources().getDisplayMetrics();

			// Converting pixel to density independent pixel i.e. DP
			float density = displayMetrics.density;
			int defaultPadding = 40; //in DP
			// Portrait uses screen width minus 40dp of padding: 1080 px at density 3.0 gives
			// 360dp, minus 40 gives 320dp, which converts back to 960 px for both sides.
			float dp = (float) screenWidth / density;
			dp -= defaultPadding;

			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) dp, displayMetrics);
			ViewGroup.LayoutParams videoParams = videoView.getLayoutParams();
			videoParams.height = size;
			videoParams.width = size;
			videoView.setLayoutParams(videoParams);
			videoView.requestLayout();
		}
		else
		{
			// Landscape makes the square as wide as the current screen width in pixels, with no
			// padding.
			int size = screenWidth;
			ViewGroup.LayoutParams videoParams = videoView.getLayoutParams();
			videoParams.height = size;
			videoParams.width = size;
			videoView.setLayoutParams(videoParams);
			videoView.requestLayout();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The screen is measured again because width and height swap with the new orientation
		// before the video is resized.
		orientation = newConfig.orientation;
		measureScreen();
		fitVideoToScreen();
	}

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Intent i = null;
			switch (view.getId())
			{
			case R.id.rl_sign_in:
				i = new Intent(PPRegisterOrSigninActivity.this, PPSignInActivity.class);
				// Request codes 2, 3 and 4 match the cases in onActivityResult.
				startActivityForResult(i, 2);
				break;

			case R.id.btn_new_user:
				i = new Intent(PPRegisterOrSigninActivity.this, PPRegisterActivity.class);
				startActivityForResult(i, 3);
				break;

			case R.id.rl_url_setting:
				i = new Intent(PPRegisterOrSigninActivity.this, PPDynamicUrlSettingActivity.class);
				startActivityForResult(i, 4);
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case 2:

			Logger.debug(logTag, "SIGN IN RESULT RECEIVED.");

			// 0 is Activity.RESULT_CANCELED, so backing out of sign-in closes this screen as well.
			if (resultCode == 0)
			{
				finish();
			}

			break;

		case 3:

			Logger.debug(logTag, "REGISTRATION RESULT RECEIVED.");

			if (resultCode == 0)
			{
				finish();
			}

			break;

		case 4:

			Logger.debug(logTag, "URL SETTING RESULT RECEIVED.");

			break;

		// Any request code other than the three started from the click listener ends up here.
		default:
			Logger.error(logTag, "INVALID SIGN-IN/REGISTER RESULT RECEIVED.");
		}

	}
}
