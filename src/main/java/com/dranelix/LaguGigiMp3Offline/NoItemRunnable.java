package com.dranelix.LaguGigiMp3Offline;

// PLACEHOLDER: written by issue 6.
class NoItemRunnable implements Runnable {
    NoItemRunnable(Audio619321 activity) {}
    @Override public void run() {}
}
