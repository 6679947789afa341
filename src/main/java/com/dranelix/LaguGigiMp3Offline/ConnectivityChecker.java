package com.dranelix.LaguGigiMp3Offline;

// PLACEHOLDER: written by issue 5.
final class ConnectivityChecker {
    static boolean isConnected() { return false; }
    static boolean isWifiConnected() { return false; }
}
