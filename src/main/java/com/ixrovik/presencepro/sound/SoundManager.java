/*
 * Plays app sounds from asset paths or URIs on one background HandlerThread. playSound queues
 * clips so they play one after another, playNow plays at once over whatever is playing, and
 * stopAll clears the queue and stops current playback. Creating the singleton raises the music and
 * alarm streams to their maximum and starts the thread, and every playback call is posted to that
 * thread's handler. currentPlayer and pendingPlayers form the shared queue: playOrQueue sets or
 * appends to them, and each queued clip's completion listener moves on through playNext.
 */
package com.ixrovik.presencepro.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class SoundManager {
	
	/**
	 * This is static but is assigned when the thread starts. playSound and playNow post to it only
	 * when soundThread is non-null.
	 */
	private static Handler handler;
	private static final String logTag = SoundManager.class.getSimpleName();

	private static SoundManager instance = null;
	private static boolean muteBeeps = false;
	private static boolean soundEnabled = true;
	
	private HandlerThread soundThread;
	private MediaPlayer currentPlayer;
	private MediaPlayer secondaryPlayer;
	private Queue<MediaPlayer> pendingPlayers = new LinkedList<MediaPlayer>();

	private boolean playbackPaused = false;
	private boolean alarmActive = false;
	private int alarmRepeatCount = 0;
	private int pendingCount = 0;
	private long lastPlayTime = 0;

	public Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			// A null context is fine here because stopAll never reads its argument.
			stopAll(null);
		}
	};

	public Runnable alarmRunnable = new Runnable() {
		@Override
		public void run() {
			// The clips are queued, so they play back to back. The 300 ms sleeps only space out
			// the posts. A count of 0 plays nothing.
			for (int x=0;x<alarmRepeatCount;x++){
				playSound("voices/moss_alarm.mp3");
				SystemClock.sleep(300);
			}
		}
	};
	

	private SoundManager() {
		initVolume();
	}
	
	/**
	 * GetInstance method to follow singleton design pattern. 
	 * @return SoundManger instance.
	 */
	public static SoundManager getInstance(){
		// Down side for this is that we MUST acquire the lock everytime this is hit, even 
		// if we already have the instance. 
		synchronized (SoundManager.class) {
			// The check runs inside the class lock, so two concurrent first calls create one
			// instance, one thread, and set the volume once.
			if(instance == null) {
				instance = new SoundManager();
			}
		}	
		return instance;
	}

	private void initVolume() {
		AudioManager am = (AudioManager) PPApp.appContext.getSystemService(Context.AUDIO_SERVICE);
		int iMaxMusicVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int iMaxAlarmVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);

		// Flag 0 shows no volume UI and plays no feedback sound. Both streams go to maximum each
		// time the singleton is created.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, iMaxMusicVolume, 0);
		am.setStreamVolume(AudioManager.STREAM_ALARM, iMaxAlarmVolume, 0);

		startThread();
	}
		
	private void startThread(){
		// The null check makes startThread idempotent, so repeated calls do not start a second
		// thread or replace the handler.
		if (soundThread == null) {
			soundThread = new HandlerThread("PPKeypadSoundManager");
			soundThread.start();
			handler = new Handler(soundThread.getLooper());
		}
	}
	
	/**
	 * The queued clip's completion listener calls this. When the queue is empty, currentPlayer is
	 * cleared so that the next playOrQueue starts at once instead of queueing.
	 */
	private void playNext() {
		if (pendingPlayers.size() > 0) {
			currentPlayer = pendingPlayers.poll();
			currentPlayer.start();
		} else {
			currentPlayer = null;
		}
	}

	private void playDirect(String soundfile){
		AssetFileDescriptor afd = null;
		MediaPlayer mp = null;
		try {
			if (soundEnabled) {
				// When muteBeeps is set, any file whose name contains "beep" is skipped. All other
				// files still play.
				if (!muteBeeps || !soundfile.contains("beep")) {
					boolean isLocal = true;

					// A path containing "//" is treated as a URI. Anything else, such as
					// "voices/moss_alarm.mp3", is opened from the app's assets.
					if (soundfile.contains("//")) {
						isLocal = false;
					} else {
						afd = PPApp.appContext.getAssets().openFd(soundfile);
					}

					mp = new MediaPlayer();
					if (isLocal) {
						mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						// The descriptor can be closed right after setDataSource, because the
						// player keeps its own reference to the data.
						afd.close();
					} else {
						mp.setDataSource(PPApp.appContext, Uri.parse(soundfile));
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.stop();
							mp.reset();
							mp.release();
						}
					});
					// prepare() is synchronous, so sounds posted after this one wait on the sound
					// thread until it returns.
					mp.prepare();

					// This player is never stored in currentPlayer or the queue. It drops to 0.2
					// volume only while a queued clip is the current one, and its completion
					// listener releases it.
					if (currentPlayer != null) {
						mp.setVolume(.2f, .2f);
					} else {
						mp.setVolume(1.0f, 1.0f);
					}
					mp.setLooping(false);
					mp.start();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error(logTag, e.getLocalizedMessage());
			// On IOException, the half-built player is released and the asset descriptor closed,
			// so neither stays open.
			if (mp != null) {
				mp.release();
			}
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException ignored) {
				}
			}
		}

	}
	
	private void playOrQueue(String soundfile) {
		AssetFileDescriptor afd = null;
		MediaPlayer mp = null;
		try {
			if (soundEnabled) {
				if (!muteBeeps || !soundfile.contains("beep")) {
					boolean isLocal = true;
					if (soundfile.contains("//")) {
						isLocal = false;
					} else {
						afd = PPApp.appContext.getAssets().openFd(soundfile);
					}

					mp = new MediaPlayer();
					if (isLocal) {
						mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
					} else {
						mp.setDataSource(PPApp.appContext, Uri.parse(soundfile));
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// playNext runs before this player is released, so the next queued
							// clip starts without waiting for the cleanup.
							playNext();
							mp.stop();
							mp.reset();
							mp.release();
						}
					});
					mp.prepare();
					mp.setVolume(1.0f, 1.0f);
					mp.setLooping(false);
					// For example, three quick calls: the first starts at once, and the second and
					// third wait in pendingPlayers, each starting when the one before it
					// completes.
					if (currentPlayer != null) {
						pendingPlayers.add(mp);
					} else {
						currentPlayer = mp;
						mp.start();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error(logTag, e.getLocalizedMessage());
			if (mp != null) {
				mp.release();
			}
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	
	public void playSound(final String soundfile){
		if (soundThread != null) {
			Runnable m_MediaRunnable = new Runnable() {
				public void run() {
					playOrQueue(soundfile);
				}
			};
			// Posting keeps MediaPlayer setup and prepare off the caller's thread. The calls run
			// in the order they were posted.
			handler.post(m_MediaRunnable);
		}
	}
	
	public void playNow(final String soundfile){
		if (soundThread != null) {
			Runnable m_MediaRunnable = new Runnable() {
				public void run() {
					playDirect(soundfile);
				}
			};
			handler.post(m_MediaRunnable);
		}
	}

	public void stopAll(Context context) {
		alarmActive = false;
		// This drops every posted sound that has not yet run, including those still waiting to be
		// prepared, along with any queued alarm runnable.
		handler.removeCallbacksAndMessages(null);
		// Pending players are released and dropped from the queue before the current ones are stopped.
		for (MediaPlayer p : pendingPlayers) {
			p.release();
		}
		pendingPlayers.clear();
		try {
			// A player is stopped and released only if it is playing. A player that is not playing
			// is left as it is.
			if (currentPlayer != null && currentPlayer.isPlaying()) {
				currentPlayer.stop();
				currentPlayer.reset();
				currentPlayer.release();
			}
			if (secondaryPlayer != null && secondaryPlayer.isPlaying()) {
				secondaryPlayer.stop();
				secondaryPlayer.reset();
				secondaryPlayer.release();
			}
		} catch (Exception e) {
			currentPlayer = null;
			Logger.error(logTag, "ERROR STOPPING SOUND!!!");
		}

		// Clearing currentPlayer lets the next playOrQueue start at once, rather than queueing
		// behind a stopped player.
		currentPlayer = null;
	}
}
