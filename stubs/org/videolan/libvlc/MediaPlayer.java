/*
 * Stand-in for libVLC 3.1 (org.videolan.libvlc): a media player that decodes nothing but keeps a
 * player's state (media, playing / paused / stopped, position) and sends the matching events to
 * its listener on the main Looper: play() sends Opening then Playing, pause() Paused, stop()
 * Stopped, setPosition() PositionChanged, setTime() TimeChanged.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class Event extends VLCEvent {

        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int Vout = 0x114;

        public Event(int type) {
            super(type, 0, 0);
        }

        public Event(int type, long arg1, float argf1) {
            super(type, arg1, argf1);
        }

        public int getEsChangedType() {
            return (int) arg1;
        }

        public float getPositionChanged() {
            return argf1;
        }

        public long getTimeChanged() {
            return arg1;
        }

        public int getVoutCount() {
            return (int) arg1;
        }
    }

    public interface EventListener extends VLCEvent.Listener<MediaPlayer.Event> {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private EventListener listener;
    private Media media;
    private boolean playing = false;
    private float position = 0;
    private long time = 0;
    private long length = 0;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        this.position = 0;
        this.time = 0;
    }

    /**
     * Only Opening and Playing are sent, and time and position then stay where they are: no
     * TimeChanged, PositionChanged, EndReached or Vout events follow, unlike libVLC, which sends
     * these as the media plays.
     */
    public void play() {
        if (media == null || playing) {
            return;
        }
        playing = true;
        send(new Event(Event.Opening));
        send(new Event(Event.Playing));
    }

    public void pause() {
        if (playing) {
            playing = false;
            send(new Event(Event.Paused));
        }
    }

    public void stop() {
        if (media != null) {
            playing = false;
            position = 0;
            time = 0;
            send(new Event(Event.Stopped));
        }
    }

    public void release() {
        playing = false;
        media = null;
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
        send(new Event(Event.PositionChanged, 0, position));
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
        send(new Event(Event.TimeChanged, time, 0));
    }

    /**
     * Always 0 here, since nothing sets length, where libVLC gives the loaded media's length in
     * milliseconds.
     */
    public long getLength() {
        return length;
    }

    private void send(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(event);
                }
            }
        });
    }

    /**
     * The player's video output: attachViews tells the callbacks that the view's surface is ready.
     */
    private class VideoOutput implements IVLCVout {

        private final List<Callback> callbacks = new ArrayList<>();
        private TextureView videoView;

        @Override
        public void setVideoView(TextureView videoView) {
            this.videoView = videoView;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void attachViews() {
            if (videoView != null) {
                for (Callback callback : callbacks) {
                    callback.onSurfacesCreated(this);
                }
            }
        }
    }
}
