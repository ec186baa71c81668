/*
 * Draws the camera's external texture as a full-screen quad on the GLSurfaceView and, while
 * recording, draws each frame a second time through an EGL window surface on a MediaRecorder's
 * input Surface, using the view's own context. startPreview records the preview size; the
 * SurfaceTexture is created only once onSurfaceCreated has built the shader program, then goes to
 * the texture listener or, through FrameHandler, to the main thread. onDrawFrame latches each
 * camera frame and draws it. setOutputFiles must come before setRecording(true) or
 * captureThumbnail, which otherwise do nothing. The shared RecorderState gates recording through
 * its enabled flag and receives the recording flag and the saved-file events.
 */
package com.ixrovik.presencepro.camera.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ixrovik.presencepro.alarm.CameraController;
import com.ixrovik.presencepro.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview texture on the GLSurfaceView. While recording it draws each frame a
 * second time into a MediaRecorder's input surface, which writes the video file; a thumbnail is
 * the current frame saved as JPEG. Every method runs on the GL thread (BaseVideoRecorder queues
 * them).
 */
public class FrameRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = FrameRenderer.class.getSimpleName();

    /**
     * Passed to the MediaRecorder: 15 frames per second and 500000 bits per second, so one minute
     * of video is about 60 × 62500 bytes, roughly 3.75 MB.
     */
    private static final int FRAME_RATE = 15;
    private static final int BIT_RATE = 500000;

    /**
     * Positions pass through unchanged; texture coordinates are multiplied by the transform the
     * SurfaceTexture reports for the current frame.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * An external OES texture, which is what a SurfaceTexture fills, can only be sampled through
     * samplerExternalOES, which needs this extension line.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /** A full-screen quad as a triangle strip, and its texture coordinates. */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Paired one to one with VERTICES: corner (-1,-1) gets (0,0) and (1,1) gets (1,1), so the
     * whole texture covers the viewport.
     */
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FrameHandler handler;
    private final RecorderState state;
    /** Gets the preview texture on the GL thread itself; null: the handler delivers it. */
    private final CameraController.FrameListener textureListener;

    /**
     * Direct, native-order buffers, as glVertexAttribPointer with a Buffer needs.
     */
    private final FloatBuffer vertexBuffer = toBuffer(VERTICES);
    private final FloatBuffer textureBuffer = toBuffer(TEXTURE_COORDS);
    /**
     * Column-major 4x4, refilled by getTransformMatrix in each onDrawFrame and reused by
     * captureThumbnail and drawToEncoder.
     */
    private final float[] textureMatrix = new float[16];

    /**
     * GL names from the view's context; 0 until onSurfaceCreated, and rebuilt there whenever the
     * context is created again.
     */
    private int program = 0;
    private int positionLocation;
    private int textureCoordLocation;
    private int textureMatrixLocation;
    private int textureId = 0;
    private SurfaceTexture surfaceTexture = null;
    /** The view's EGL context exists; a pause of the view loses it. */
    private boolean surfaceReady = false;
    /**
     * Remembers a startPreview call made before the context existed, so onSurfaceCreated can
     * create the texture then.
     */
    private boolean previewRequested = false;

    /**
     * View size from onSurfaceChanged, used for the view viewport and the thumbnail readback.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Preview size: both the camera buffer size of the texture and the recorded video size.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    private File videoFile = null;
    private File thumbFile = null;
    private MediaRecorder mediaRecorder = null;
    /**
     * Non-null while frames are also drawn into the recorder.
     */
    private EGLSurface encoderSurface = null;

    public FrameRenderer(FrameHandler handler, RecorderState state, CameraController.FrameListener textureListener) {
        this.handler = handler;
        this.state = state;
        this.textureListener = textureListener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        program = createProgram();
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        textureMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");

        // Marks the context usable, so a later startPreview creates the texture at once.
        surfaceReady = true;
        if (previewRequested) {
            createTexture();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Until a texture exists, the frame stays black.
        if (surfaceTexture == null) {
            return;
        }

        // Latches the newest camera frame into the texture; the matrix is read afterwards because
        // it belongs to that frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(textureMatrix);
        draw();

        // The camera frame's timestamp is passed so the video timing follows capture time, not
        // draw time.
        if (encoderSurface != null) {
            drawToEncoder(surfaceTexture.getTimestamp());
        }
    }

    /**
     * Creates the texture the camera draws into, sized width x height, and hands it to the
     * FrameListener (onTextureUpdated), which gives it to the camera. Before the view's surface
     * exists this happens in onSurfaceCreated.
     */
    public void startPreview(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        previewRequested = true;

        if (surfaceReady) {
            createTexture();
        }
    }

    private void createTexture() {
        // A second startPreview reuses the texture: only its buffer size changes and the same
        // SurfaceTexture is handed out again.
        if (surfaceTexture == null) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            surfaceTexture = new SurfaceTexture(textureId);
        }
        // Sets the size of the buffers the camera fills, e.g. 1280x720.
        surfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);

        // With a texture listener it is called directly on the GL thread; otherwise the texture is
        // posted to the main thread as MSG_TEXTURE.
        if (textureListener != null) {
            textureListener.onTextureUpdated(surfaceTexture);
        } else {
            handler.sendMessage(handler.obtainMessage(FrameHandler.MSG_TEXTURE, surfaceTexture));
        }
    }

    /**
     * Ends a running recording and releases the preview texture. BaseVideoRecorder pauses the view
     * next, which loses its EGL context.
     */
    public void stopPreview() {
        // Runs first, while the context is still current, so the encoder surface can still be
        // destroyed.
        stopEncoder();
        previewRequested = false;
        // A later startPreview then waits for onSurfaceCreated in the new context instead of
        // calling GL now.
        surfaceReady = false;

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    /**
     * true starts writing the frames to the video file set last; false completes that file. Nothing
     * is recorded while the shared state is not enabled.
     */
    public void setRecording(boolean recording) {
        if (recording) {
            // Starts only when enabled, not already recording (a repeated true is ignored) and a
            // video file is set; a failed start leaves encoderSurface null, so a later true tries
            // again.
            if (state.isEnabled() && encoderSurface == null && videoFile != null) {
                startEncoder();
            }
        } else {
            // With no recorder running, stopEncoder returns at once.
            stopEncoder();
        }
    }

    /**
     * Saves the current frame as JPEG to the thumbnail file set last.
     */
    public void captureThumbnail() {
        if (surfaceTexture == null || thumbFile == null) {
            return;
        }

        // The frame is drawn again into the back buffer, which is read before it is shown.
        draw();

        // Four bytes per RGBA pixel at view size, not preview size: a 1080x1920 view takes
        // 8,294,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        // GL rows start at the bottom.
        Matrix flip = new Matrix();
        // Mirrors vertically, so the copy made with this matrix is upright.
        flip.preScale(1f, -1f);
        Bitmap thumb = Bitmap.createBitmap(bitmap, 0, 0, viewWidth, viewHeight, flip, false);

        FileOutputStream fos = null;
        boolean saved = false;
        try {
            fos = new FileOutputStream(thumbFile);
            saved = thumb.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // A failed close may have lost written bytes, so the file counts as not saved.
                    saved = false;
                    e.printStackTrace();
                }
            }
            bitmap.recycle();
            thumb.recycle();
        }

        // The listener hears only of a thumbnail whose compress and close both succeeded.
        if (saved) {
            state.thumbnailSaved();
        }
    }

    public void setOutputFiles(File video, File thumb) {
        videoFile = video;
        thumbFile = thumb;
    }

    private void draw() {
        // Draws whatever viewport and surface are current, with the matrix from the last
        // onDrawFrame.
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, textureMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionLocation);
        // Two floats per vertex, a stride of 8 bytes; the four vertices form two triangles as a
        // strip.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
    }

    /**
     * The recorder takes its frames from a window surface on its input Surface, drawn with the
     * view's own EGL context.
     */
    private void startEncoder() {
        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder and its settings, output
            // file, prepare, start; its input Surface comes after prepare.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(previewWidth, previewHeight);
            mediaRecorder.setVideoFrameRate(FRAME_RATE);
            mediaRecorder.setVideoEncodingBitRate(BIT_RATE);
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();

            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            // Uses the same config as the view's context, so that context can be made current on
            // this surface.
            encoderSurface = EGL14.eglCreateWindowSurface(display, currentConfig(display),
                    mediaRecorder.getSurface(), new int[]{EGL14.EGL_NONE}, 0);
            // The shared flag turns true only once every step above succeeded.
            state.setRecording(true);
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "Recording not started: " + e.getMessage());
            // On failure the recorder is released and encoderSurface stays null, so onDrawFrame
            // draws only to the view.
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    /**
     * Completes the video file and tells the state's listener. A recording that got no frame
     * leaves no usable file, and the listener is not told.
     */
    private void stopEncoder() {
        if (mediaRecorder == null) {
            return;
        }

        // The surface is destroyed first, so no frame is drawn into the recorder's Surface after
        // it stops.
        if (encoderSurface != null) {
            EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), encoderSurface);
            encoderSurface = null;
        }

        boolean saved = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when it received no valid data, e.g. a
            // stop right after start.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            saved = false;
            Logger.error(TAG, "Recording not saved: " + e.getMessage());
        }
        mediaRecorder.release();
        mediaRecorder = null;
        // Cleared whether or not the file was saved.
        state.setRecording(false);

        if (saved) {
            state.videoSaved();
        }
    }

    private void drawToEncoder(long timestamp) {
        // The view's surfaces are saved so they can be restored once the encoder frame is out.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

        EGL14.eglMakeCurrent(display, encoderSurface, encoderSurface, context);
        // The encoder surface has the preview size, e.g. 640x480, while the view may be 1080x1920,
        // so the viewport changes for this draw and back afterwards.
        GLES20.glViewport(0, 0, previewWidth, previewHeight);
        draw();
        // Presentation time in nanoseconds, set before the swap that submits the frame to the
        // recorder.
        EGLExt.eglPresentationTimeANDROID(display, encoderSurface, timestamp);
        EGL14.eglSwapBuffers(display, encoderSurface);

        // Restores the view's surface, so GLSurfaceView's own swap presents the view's frame.
        EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    /**
     * The config of the view's context, so its surfaces can be drawn with that context.
     */
    private static EGLConfig currentConfig(EGLDisplay display) {
        int[] configId = new int[1];
        // Reads the config id of the current context, then chooses exactly that config by id,
        // asking for at most one.
        EGL14.eglQueryContext(display, EGL14.eglGetCurrentContext(), EGL14.EGL_CONFIG_ID, configId, 0);

        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                configs, 0, 1, count, 0);
        return configs[0];
    }

    private static int createProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);

        int prog = GLES20.glCreateProgram();
        GLES20.glAttachShader(prog, vertexShader);
        GLES20.glAttachShader(prog, fragmentShader);
        GLES20.glLinkProgram(prog);
        return prog;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Four bytes per float; the position is reset to 0 so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
