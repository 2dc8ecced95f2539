package com.cyrevik.souratealmulk;

/**
 * How the player takes a remote track.
 */
public enum PlayerType {
    STREAM
}
