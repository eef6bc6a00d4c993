// Stand-in for Play in-app review, which no reachable registry serves: only what ReviewBridge calls.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public class ReviewManagerFactory {

    /** How many review flows were launched, for a test to read. Showing a prompt is the store's part. */
    public static int launched = 0;

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            // This always succeeds here, but on Play the request can fail.
            public Task<ReviewInfo> requestReviewFlow() { return new Task<>(new ReviewInfo()); }
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                launched++;
                return new Task<>(null);
            }
        };
    }
}
