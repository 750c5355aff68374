package com.mivorio.dev413647.app930293;

/** The kind of player; STREAM is 0, the value of the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
