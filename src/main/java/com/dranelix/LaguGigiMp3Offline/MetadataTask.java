package com.dranelix.LaguGigiMp3Offline;

/**
 * What the screen keeps of a running track-info fetch: it only ever cancels it. The three tasks
 * are AsyncTasks over different params, and AsyncTask's own cancel(boolean) implements this.
 */
interface MetadataTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
