/*
 * Reports whether the sound at the microphone is loud enough by running a MediaRecorder whose
 * output is thrown away. It compares the scaled peak amplitude against the inherited threshold.
 * startRecording builds the recorder from the inherited settings, isAboveThreshold polls it, and
 * stopRecording releases it. All three share the recorder field, which is null while nothing is
 * running.
 */
package com.ixrovik.presencepro.audio;

import android.media.MediaRecorder;

import java.io.IOException;

public class AudioRecorder extends AudioSettings {
  private MediaRecorder recorder = null;
  
  public void startRecording() {
    
    // A second call while a recorder exists does nothing, so settings changed meanwhile apply only
    // after stopRecording.
    if (recorder == null) {
      recorder = new MediaRecorder();
      recorder.setAudioSource(audioSource);
      recorder.setOutputFormat(outputFormat);
      recorder.setAudioEncoder(audioEncoder);
      // Only the amplitude is used, so the recording itself is discarded
      recorder.setOutputFile("/dev/null"); 
      
      // If prepare fails, the recorder is released and reset to null, so polling reports false and
      // a later call can retry.
      try {
        recorder.prepare();
      } catch (IllegalStateException e) {
        e.printStackTrace();
        recorder.release();
        recorder = null;
        return;
      } catch (IOException e) {
        e.printStackTrace();
        recorder.release();
        recorder = null;
        return;
      }
      
      recorder.start();
    }
  }
  
  public void stopRecording() {
    if (recorder != null) {
      recorder.stop();
      recorder.release();
      recorder = null;
    }
  }
  
  /**
   * For example, a raw peak of 27000 scales to 10.0.
   */
  private double readAmplitude() {
    return (
      recorder != null
      ? recorder.getMaxAmplitude() / 2700.0
      : 0
    );
  }
  
  /**
   * With the default threshold of 11, 10.0 gives false.
   */
  public boolean isAboveThreshold() {
      return readAmplitude() > threshold;
  }
}
