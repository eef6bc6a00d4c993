// Stand-in for Play in-app review, which no reachable registry serves: only what ReviewBridge calls.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that has completed successfully with its result. */
public class Task<T> {

    private final T result;

    public Task(T result) { this.result = result; }

    /**
     * This is always true here, but a real Play task can fail.
     */
    public boolean isSuccessful() { return true; }

    public T getResult() { return result; }

    /** The listener runs on the main thread after the call that made the task has returned. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
