package com.melrolio.BeethovenClassicalMusicFree;

/**
 * A live stream's statistics, read from its Shoutcast server's 7.html page by MetadataTask.
 */
final class ResolvedTrack
{
    /**
     * status 0 marks it offline.
     */
    private static final ResolvedTrack EMPTY = new ResolvedTrack(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbps. */
    final int bitrate;
    private final String description;

    /**
     * The arguments come in a different order from the fields: current listeners first, then
     * status. Callers must keep this order.
     */
    ResolvedTrack(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String description)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /** The "no statistics" result, recognised by identity. */
    static ResolvedTrack empty()
    {
        // Callers compare with == against this instance; a new all-zero ResolvedTrack is not taken
        // as empty.
        return EMPTY;
    }

    /** The song the stream is playing now; never null. */
    String getDescription()
    {
        return description;
    }
}
