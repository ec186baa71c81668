/*
 * Holds the recorder configuration and the loudness threshold that AudioRecorder reads when it
 * builds its MediaRecorder.
 */
package com.ixrovik.presencepro.audio;

import android.media.MediaRecorder;

public class AudioSettings {
  protected int audioSource = MediaRecorder.AudioSource.MIC;
  protected int outputFormat = MediaRecorder.OutputFormat.THREE_GPP;
  protected int audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
  /**
   * Compared with the raw peak divided by 2700, so 11 needs a raw peak above 29700.
   */
  protected int threshold = 11;
  
  /**
   * A recorder that is already running keeps its old values until it is restarted.
   */
  public void setAudioSource(int audioSource) {
    this.audioSource = audioSource;
  }
  
  public void setOutputFormat(int audioOutputFormat) {
    outputFormat = audioOutputFormat;
  }
  
  public void setAudioEncoder(int audioEncoder) {
    this.audioEncoder = audioEncoder;
  }
  
  public void setThreshold(int threshHold) {
      threshold = threshHold;
  }
}
