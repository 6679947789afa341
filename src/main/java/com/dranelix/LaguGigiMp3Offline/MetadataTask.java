package com.dranelix.LaguGigiMp3Offline;

// PLACEHOLDER: written by issue 6.
interface MetadataTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
