package com.mivorio.dev325277.app455805;

/**
 * A live stream's state as its SHOUTcast server reports it. The one shared empty() instance means
 * "nothing known", and callers compare against it by reference.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String title = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a status page whose body is
     * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
     * The song title is the rest of the body, commas and all. A page not in this form gives
     * empty().
     */
    static StreamMetadata parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return EMPTY;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.title = fields[6];
        return metadata;
    }

    // Never null; empty when the server names no song
    public String getTitle() {
        return title;
    }
}
