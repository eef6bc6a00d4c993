// Stand-in for Play in-app review, which no reachable registry serves: only what ReviewBridge calls.
package com.google.android.play.core.review;

public class ReviewInfo { }
