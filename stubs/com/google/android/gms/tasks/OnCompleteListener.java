// Stand-in for Play in-app review, which no reachable registry serves: only what ReviewBridge calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
