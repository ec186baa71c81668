/*
 * Stand-in for the subtitleFile SRT parser: reads SubRip text. Each block is an index line, a
 * "hh:mm:ss,mmm --> hh:mm:ss,mmm" line and text lines up to a blank line. A block whose index
 * or time line does not parse is skipped.
 */
package subtitleFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FormatSRT {

    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException {
        TimedTextObject result = new TimedTextObject();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line != null && line.startsWith("\uFEFF")) {
            line = line.substring(1);
        }
        while (line != null) {
            line = line.trim();
            if (line.isEmpty()) {
                line = reader.readLine();
                continue;
            }
            Caption caption = null;
            String times = reader.readLine();
            if (line.matches("\\d+") && times != null && times.contains("-->")) {
                String[] parts = times.split("-->");
                Integer start = parseTime(parts[0]);
                Integer end = parseTime(parts[1]);
                if (start != null && end != null) {
                    caption = new Caption();
                    caption.start = new Time(start);
                    caption.end = new Time(end);
                }
            }
            StringBuilder content = new StringBuilder();
            line = reader.readLine();
            while (line != null && !line.trim().isEmpty()) {
                content.append(line).append("<br />");
                line = reader.readLine();
            }
            if (caption != null) {
                caption.content = content.toString();
                int key = caption.start.mseconds;
                while (result.captions.containsKey(key)) {
                    key++;
                }
                result.captions.put(key, caption);
            }
        }
        return result;
    }

    /**
     * "hh:mm:ss,mmm" to milliseconds, or null if it is not such a time.
     */
    private static Integer parseTime(String text) {
        String[] parts = text.trim().split("[:,.]");
        if (parts.length != 4) {
            return null;
        }
        try {
            return ((Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60
                    + Integer.parseInt(parts[2])) * 1000 + Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
