package com.mivorio.dev413647.app930293;

/** Callbacks of a track-info fetch. */
public final class Callbacks {
    private Callbacks() {
    }

    /** Receives a live stream's status, or the raw page with its code when it cannot be read. */
    public interface Listener {
        void onTrackInfo(ShoutcastInfo info);

        /** Codes -3 and -1 carry a page that could not be read as a status page. */
        void onResponse(String html, int code);
    }
}
