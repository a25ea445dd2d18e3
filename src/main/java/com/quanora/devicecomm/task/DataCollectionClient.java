package com.quanora.devicecomm.task;

/**
 * Receives the cancel notice from the task cancelled via cancelUpdate, once that task has finished
 * unwinding.
 */
public interface DataCollectionClient {
    // notifies client that data collection was cancelled
    void updateCanceled();
}
