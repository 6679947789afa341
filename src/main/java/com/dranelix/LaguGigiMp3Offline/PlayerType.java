package com.dranelix.LaguGigiMp3Offline;

/** How the player gets its tracks. */
enum PlayerType {
    STREAM
}
