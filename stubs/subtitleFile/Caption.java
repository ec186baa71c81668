/*
 * Stand-in for the subtitleFile SRT parser: one subtitle, shown from start to end. content is
 * HTML: each text line followed by "<br />".
 */
package subtitleFile;

public class Caption {

    public Time start;
    public Time end;
    public String content = "";
}
