package com.soldetro.kantalagadjdoll;

/** How the player gets its tracks. */
public enum PlayerType {
    STREAM
}
