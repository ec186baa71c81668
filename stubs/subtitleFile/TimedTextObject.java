/*
 * Stand-in for the subtitleFile SRT parser: a parsed subtitle file, its captions keyed and
 * ordered by start time in milliseconds.
 */
package subtitleFile;

import java.util.TreeMap;

public class TimedTextObject {

    public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();
}
