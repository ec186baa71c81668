/*
 * Drives a GLSurfaceView whose FrameRenderer shows the camera preview and writes video and a
 * thumbnail to timestamped files in a Presence folder on external storage. Public methods hand
 * renderer work to the GL thread through queueEvent, so those calls run later, in queue order. One
 * static RecorderState is shared by all instances and their renderers. A FrameHandler carries
 * frames and pictures to the listener given to the constructor.
 */
package com.ixrovik.presencepro.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.camera.render.FrameHandler;
import com.ixrovik.presencepro.camera.render.FrameRenderer;
import com.ixrovik.presencepro.camera.render.RecorderState;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseVideoRecorder {
  protected Context context;
  protected File videoFile;
  protected File thumbFile;
  protected String videoPath;
  protected String thumbPath;
  protected File outputDir;
  protected boolean recording = false;
  /**
   * Static, so every recorder and renderer sees the same enabled flag, recording flag and state
   * listener.
   */
  protected static RecorderState recorderState = new RecorderState();
  
  protected FrameHandler frameHandler;
  protected GLSurfaceView surfaceView;
  protected FrameRenderer renderer;
  protected CameraController.FrameListener listener;
  
  public BaseVideoRecorder(GLSurfaceView view, CameraController.FrameListener cb) {
      
    frameHandler = new FrameHandler(cb);
    // Copied once at construction, so later changes to the shared state do not update this field.
    recording = recorderState.isRecording();
    surfaceView = view;
    // The ES 2 context version has to be set before setRenderer attaches the renderer.
    surfaceView.setEGLContextClientVersion(2);
    renderer = new FrameRenderer(frameHandler, recorderState, null);
    surfaceView.setRenderer(renderer);
    // Frames are drawn only when refresh calls requestRender.
    surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    initialize();
  }
  
  private void initialize() {  
    ensureOutputDir();
    recorderState.setEnabled(false);
  }
  
  public void setListener(CameraController.StateListener cb) {
    recorderState.setListener(cb);
  }
  
  public String getVideoPath() {
      return videoPath;
  }
  
    public String getThumbPath() {
        return thumbPath;
  }
  
  public void startPreview() {    
    // onResume restarts the GL thread, and the preview then starts on it at 320 by 240.
    surfaceView.onResume();
    surfaceView.queueEvent( new Runnable () {
      public void run() {
          renderer.startPreview(320, 240);
      }
    });
  }
  
  public void stopPreview() {
    // The stop task is queued before onPause pauses the GL thread.
    surfaceView.queueEvent(new Runnable() {
      public void run() {
        renderer.stopPreview();
      }
    });
    surfaceView.onPause();
  }
  
  public void refresh() {
    surfaceView.requestRender(); 
  }
  
  public void startRecording() {
    
    // If file creation fails, the error is only printed and recording still starts, with any
    // earlier file fields left in place.
    try {
        createOutputFiles();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // The queued task passes the value set here, whenever the GL thread runs it.
    recording = true;
    surfaceView.queueEvent(new Runnable () {
      public void run() {
        renderer.setRecording(true);
      }
    });
  }
  
  public void stopRecording() {
    // startRecording must run first. videoFile stays null until createOutputFiles succeeds.
    videoPath = videoFile.getAbsolutePath();
    recording = false;
    surfaceView.queueEvent(new Runnable () {
      public void run() {
        renderer.setRecording(false);
      }
    });
  }
  
  public void captureThumbnail() {
      // This needs a prior startRecording, which creates thumbFile.
      thumbPath = thumbFile.getAbsolutePath();
      
    surfaceView.queueEvent(new Runnable() {
        public void run() {
        renderer.captureThumbnail();
      }
    });
  }
  
  private void ensureOutputDir() {
      final File rootDir = Environment.getExternalStorageDirectory();
      outputDir = new File(rootDir, "Presence");
      // The folder and any missing parents are created on construction if they are absent.
      if (!outputDir.exists()) {
        outputDir.mkdirs();
      }
  }
  
  public void createOutputFiles() throws IOException {
      // Both names share one stamp with second resolution, so two calls within the same second
      // produce the same paths.
      final String sTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      videoFile = new File(outputDir.getAbsolutePath() + "/" + "presencepro_" + sTimeStamp + ".mp4");
      thumbFile = new File(outputDir.getAbsolutePath() + "/" + "thumb_" + "presencepro_" + sTimeStamp + ".mp4");
    // Called directly rather than through queueEvent, so it runs on the caller's thread.
    renderer.setOutputFiles(videoFile, thumbFile);
  }
  
  protected void sendPicture(byte[] datas) {
      // The picture bytes travel as the message object with code MSG_PICTURE, for FrameHandler to process.
      frameHandler.sendMessage(frameHandler.obtainMessage(FrameHandler.MSG_PICTURE, datas));
  }
}
