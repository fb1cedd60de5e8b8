package com.belrato.dangduttopreggaeskaoffline;

/** How AudioService plays: the app has one player type. */
public enum PlayerType {
    STREAM
}
