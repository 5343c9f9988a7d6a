package com.ixlerel.dev5495.app60969;

/**
 * The track info that a load returns to a screen: for a live stream, its status page's text and figures
 * (online flag, listeners, bitrate); empty() when there is nothing to add to the item's own title.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult("", 0, 0, 0, 0, 0, 0);

    /** Non-zero when the stream is on the air. */
    public final int online;
    public final int currentListeners;
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String text;

    public DownloadResult(String text, int online, int currentListeners, int totalListeners, int peakListeners,
                          int maxListeners, int bitrate) {
        this.text = text != null ? text : "";
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The one empty result; screens compare with it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The stream's current title text, "" for none. */
    public String text() {
        return text;
    }
}
