package com.mivorio.dev413647.app930293;

/** The player service. Only its playback states are here so far; the service itself is still to be written. */
public class AudioService {

    /** What the player is doing; sent by name in the state-changed broadcast. */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }
}
