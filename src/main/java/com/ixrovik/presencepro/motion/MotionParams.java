package com.ixrovik.presencepro.motion;

import android.graphics.Point;

import com.ixrovik.presencepro.util.Logger;

/**
 * Recording settings shared with the detector. recordingEnabled is volatile because timer threads
 * and the frame thread both read and write it.
 */
public abstract class MotionParams {
	public int maxRecordTime = 0;
	public int framesPerSecond = 0;
	public boolean recordMaxIgnored = false;
	public volatile boolean recordingEnabled = false;
	public Point frameSize = null;	
	
	/**
	 * In seconds. The detector stops a recording after maxRecordTime * 1000 + 500 ms, so 30 gives
	 * 30,500 ms.
	 */
	public void setMaxRecordTime( int recordMax ) {
		Logger.error("PPMotionParam", "Max recording time being changed to: " + recordMax);
		maxRecordTime = recordMax;
	}
	
	// Set the Frame Per Second
	public void setFramesPerSecond( int framePerSecond) {
		framesPerSecond = framePerSecond;
	}
	
	// Enables stopping the recording after a period without motion.
	public void setRecordMaxIgnored( boolean DoNotRecordMax ) {
		recordMaxIgnored = DoNotRecordMax;
	}
	
	// Enabled the video motion recording.
	public void setRecordingEnabled( boolean isRecordingEnable ) {
		recordingEnabled = isRecordingEnable;
	}
	
	public boolean isRecordingEnabled() {
		return recordingEnabled;
	}
	
	// Set the Frame Size
	public void setFrameSize( Point size ) {
		frameSize = size;
	}
}
