/*
 * Stand-in for the subtitleFile SRT parser: a point in the video, in milliseconds.
 */
package subtitleFile;

public class Time {

    public int mseconds;

    public Time(int mseconds) {
        this.mseconds = mseconds;
    }
}
