/*
 * Plays a video full screen from the intent's "URI" extra, picking the player by platform level
 * and the "VIDEO" extra. Below Ice Cream Sandwich, VideoDownloadTask copies the URL into a cache
 * file, and playCachedVideo then plays it in a VideoView with a MediaController. From Ice Cream
 * Sandwich on, the URL is streamed through PlaybackTextureView for "MP4" or VlcTextureView for
 * "VLC". A progress bar is centred over the player in the same container. On Back, the current
 * position and the "ACTION" value go back to the caller as "SEEK" and "SYSTEMACTION". Players are
 * released, or the cache file deleted, on Back or destroy.
 */
package com.ixrovik.presencepro.views.videos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.media.PlaybackTextureView;
import com.ixrovik.presencepro.widget.media.VlcTextureView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class PPVideoFullScreenActivity extends Activity 
{ 
	private FrameLayout videoContainer = null;
	private PlaybackTextureView streamPlayer = null;
	private VlcTextureView vlcPlayer = null;
	private VideoView videoView = null;
	private ProgressBar progressBar = null;
	private Context context = null;
	/**
	 * Set only on the pre-ICS path. The download task, playCachedVideo and deleteCachedVideo all
	 * resolve the cache file against it.
	 */
	private File cacheDir;
	private String videoFileName;
	private int sdkVersion;
	private String videoType;
	/**
	 * Start offset passed to seekTo once a player is prepared. It is read from "SEEK" only for
	 * "MP4", so other types start at 0.
	 */
	private int seekPosition = 0;
	/**
	 * Read from "ACTION" only for "MP4" and handed back unchanged as "SYSTEMACTION" on Back.
	 */
	private int playbackAction = 0;
	private boolean isPortrait;
	private MediaController mediaController;
	
	/**************************************************************************
	 * Overriden methods
	 * ************************************************************************/
	@Override
 	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_full_screen_player);
		// Captured before setupPlayer so the texture players get the starting orientation;
		// onConfigurationChanged only updates this field.
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		setupPlayer();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
    	super.onConfigurationChanged(newConfig);
    	// Orientations other than portrait or landscape leave isPortrait unchanged.
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    		isPortrait = false;
    	else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    		isPortrait = true;
	}
	
	@SuppressLint("NewApi")
	private void setupPlayer() 
	{
		context = this;
		videoContainer = (FrameLayout)findViewById(R.id.fl_full_screen_video_view);
		videoContainer.setBackgroundColor(context.getResources().getColor(R.color.black));
		final String m_sUrl = getIntent().getStringExtra("URI");
		
		Logger.debug("PPVideoFullScreenActivity", "m_sUrl>>"+m_sUrl);
		
		videoFileName = "presence_temp.mp4";
		videoType = getIntent().getStringExtra("VIDEO");
		if (videoType.equals("MP4"))
		{
			seekPosition = getIntent().getIntExtra("SEEK", 0);
			playbackAction = getIntent().getIntExtra("ACTION", 0);
		}
		
		// play video...
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		// Below ICS the video is first downloaded to a local file and played from there; from ICS
		// on the URL is handed to a streaming view.
		if(sdkVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			// Uses a "smarthome" folder on external storage when it is mounted, otherwise the
			// app's internal cache directory.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				cacheDir = new File(android.os.Environment.getExternalStorageDirectory(),"smarthome");
			}
			else
				cacheDir = context.getCacheDir();
			
			// The directory must exist before deleteCachedVideo lists it, so it is created first.
			if(!cacheDir.exists())
				cacheDir.mkdirs();

			//Delete the previously cached video if any.
			deleteCachedVideo(videoFileName);
			
			String[] m_VideoData = new String[] {m_sUrl, videoFileName};
			Logger.debug("PPVideoFullScreenActivity", "m_sVideoName>>"+videoFileName);
			
			// The download runs off the UI thread. The VideoView built below gets its path only
			// when the task finishes, and the progress bar stays visible until then.
			new VideoDownloadTask().execute(m_VideoData);
			videoView = new VideoView(context);
			
			mediaController = new MediaController(this);
			mediaController.findFocus();
			mediaController.setEnabled(true);
			RelativeLayout.LayoutParams m_LayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  			m_LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
  			m_LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			m_LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			m_LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			videoView.setLayoutParams(m_LayoutParams);
			// The shared listener seeks to seekPosition and loops once the downloaded file is
			// prepared.
			videoView.setOnPreparedListener(onPreparedListener);
			videoView.setMediaController(mediaController);
			// add progress bar...
			progressBar = new ProgressBar(context);
			LayoutParams m_ProgressBarPara = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			m_ProgressBarPara.gravity = Gravity.CENTER;
			progressBar.setLayoutParams(m_ProgressBarPara);
			
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					videoContainer.addView(videoView);
					videoContainer.addView(progressBar);
				}
			});
		}
		else
		{
			// A type other than "MP4" or "VLC" creates no player and adds nothing to the
			// container.
			if (videoType.equals("MP4"))
			{
				streamPlayer = new PlaybackTextureView(context);
				streamPlayer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				streamPlayer.setUri(m_sUrl);
				streamPlayer.looping = true;
				streamPlayer.fullScreen = true;
				// Only the MP4 player gets onPreparedListener, so the "SEEK" offset is applied to
				// it and not to the VLC player.
				streamPlayer.setOnPreparedListener(onPreparedListener);
				
				// add progress bar...
				progressBar = new ProgressBar(context);
				LayoutParams m_ProgressBarPara = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				m_ProgressBarPara.gravity = Gravity.CENTER;
				progressBar.setLayoutParams(m_ProgressBarPara);
				streamPlayer.setPortrait(isPortrait);
				streamPlayer.start();
				
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						videoContainer.addView(streamPlayer);
						videoContainer.addView(progressBar);
					}
				});
			}
			else if (videoType.equals("VLC"))
			{
				vlcPlayer = new VlcTextureView(context);
				vlcPlayer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				vlcPlayer.setUri(m_sUrl);
				vlcPlayer.autoFullScreen = true;
				vlcPlayer.fullScreen = true;
				// add progress bar...
				progressBar = new ProgressBar(context);
				LayoutParams m_ProgressBarPara = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				m_ProgressBarPara.gravity = Gravity.CENTER;
				progressBar.setLayoutParams(m_ProgressBarPara);
				vlcPlayer.setPortrait(isPortrait);
				vlcPlayer.start();
				
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						videoContainer.addView(vlcPlayer);
						videoContainer.addView(progressBar);
					}
				});
			}
		}
	}
	
	/**
	 * Shared by the VideoView and the MP4 texture player; it jumps to seekPosition and loops
	 * playback once the media is ready.
	 */
	MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() 
	{
		@Override
		public void onPrepared(MediaPlayer mp) 
		{
			mp.seekTo(seekPosition);
			mp.setLooping(true);
		}
	};
	
	@Override
	public void onBackPressed() 
	{
	    // The extras below are added to this same Intent object after it has been passed to
	    // setResult.
	    Intent returnIntent = new Intent();
	    setResult(RESULT_OK,returnIntent);     
	    
	    sdkVersion = android.os.Build.VERSION.SDK_INT;
		// Values are returned only if the matching player still exists. From ICS on, only the MP4
		// stream player is read and released here.
		if(sdkVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			if (videoView != null)
			{
				returnIntent.putExtra("SEEK", videoView.getCurrentPosition());
				returnIntent.putExtra("SYSTEMACTION", playbackAction);
				deleteCachedVideo(videoFileName);
				// Clearing videoView also makes a download that is still running skip playback in
				// playCachedVideo.
				videoView = null;
			}
		}
		else
		{
			if (streamPlayer != null)
			{
				returnIntent.putExtra("SEEK", streamPlayer.getCurrentPosition());
				returnIntent.putExtra("SYSTEMACTION", playbackAction);
				streamPlayer.release();
				streamPlayer = null;
			}
		}
	    
	    finish();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Repeats the Back cleanup for other ways the activity ends; the null checks keep it from
		// running twice.
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		if(sdkVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			if (videoView != null)
			{
				deleteCachedVideo(videoFileName);
				videoView = null;
			}
		}
		else
		{
			if (streamPlayer != null)
			{
				streamPlayer.release();
				streamPlayer = null;
			}
		}
	}
	
	/**************************************************************************
	 * Async Task for downloading videos
	 * ************************************************************************/
	private class VideoDownloadTask extends AsyncTask<String, String, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		
		/**
		 * urlData holds the source URL and the target file name, in that order, as built in
		 * setupPlayer.
		 */
		protected String doInBackground(String... urlData) 
		{
			InputStream input = null;
			OutputStream output = null;
			try
			{
				Logger.debug("PPVideoFullScreenActivity", "String... urlData>>"+urlData[0]+"/"+urlData[1]);
				URL url = new URL(urlData[0]);
				// This connection is used only for the content length; the body is read through a
				// second stream from url.openStream().
				URLConnection conection = url.openConnection();
				conection.connect();
				// this will be useful so that you can show a typical 0-100% progress bar
				int lenghtOfFile = conection.getContentLength();
				// store the file where it is played from
				File mFile = new File(cacheDir, urlData[1]); 
				// download the file
				input = new BufferedInputStream(url.openStream(), 8192);
				output = new FileOutputStream(mFile);
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) 
				{
					total += count;
					// publishing the progress....
					publishProgress(""+(int)((total*100)/lenghtOfFile));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				// The file is now downloaded.
			} 
			catch (Exception e)
			{ 
				// Failures are only logged. The method returns null either way, and onPostExecute
				// does not rely on that value.
				Logger.error("Error: ", e.getMessage());
			}
			finally
			{
				try { if (output != null) output.close(); } catch (Exception ignored) { }
				try { if (input != null) input.close(); } catch (Exception ignored) { }
			}
			return null;
		}
		
		protected void onProgressUpdate(String... progress) 
		{
			// progress bar update code.
			onDownloadProgress(progress);
		}
		
		protected void onDownloadProgress(String... progress)
		{
			// override this method
		}
		
		@Override
		protected void onPostExecute(String file_url) 
		{
			// Call to play the cached video file.
			playCachedVideo(file_url);
		}
		
		/**
		 * Ignores file_url and builds the path from cacheDir and videoFileName. It returns at once
		 * if Back or onDestroy already cleared videoView.
		 */
		protected void playCachedVideo(String file_url) 
		{
			if (videoView == null)
				return;
			// dismiss progress bar...
			progressBar.setVisibility(View.INVISIBLE);
			
			videoView.setVideoPath(cacheDir.getAbsolutePath()+"/"+videoFileName);
			Logger.debug("PPVideoFullScreenActivity", "cacheDir.getAbsolutePath()/m_sVideoName>>" + cacheDir.getAbsolutePath()+"/"+videoFileName);
			videoView.start();
			Logger.debug("PPVideoFullScreenActivity", "DONE");
		}
	}
	
	/**
	 * Deletes the listed file named m_sFileName; all other files are kept. cacheDir must be an
	 * existing directory.
	 */
	private void deleteCachedVideo(String m_sFileName)
	{
		File[] mFiles = cacheDir.listFiles();
		for (File file : mFiles) 
		{
			// Stops at the first match, since a name occurs once in a directory listing.
			if (file.getName().equals(m_sFileName))
			{
				file.delete();
				break;
			}
		}
	}
}
