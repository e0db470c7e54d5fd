package com.drasaren.Media.aghani.zaman;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status as its server's status page (Shoutcast's 7.html) tells it: the body
 * holds "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,
 * song title".
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private StreamMetadata(int[] numbers, String songTitle) {
        currentListeners = numbers[0];
        status = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /** The one "no status" instance; the screens compare against it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /** The status in a 7.html page, or null when the page holds none. */
    static StreamMetadata parseHtml(String html) {
        Matcher body = BODY.matcher(html);
        String text = (body.find() ? body.group(1) : html).replaceAll("<[^>]*>", "").trim();
        // The song title comes last and may itself hold commas.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers, fields[6].trim());
    }
}
