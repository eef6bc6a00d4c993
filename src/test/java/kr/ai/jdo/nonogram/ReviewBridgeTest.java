/*
 * Checks that ReviewBridge starts one review flow at a time: two requests before the main looper
 * runs launch once, and a request after that flow has finished launches again.
 */
package kr.ai.jdo.nonogram;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.play.core.review.ReviewManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewBridgeTest {

    @Test public void aRequestWhileAFlowIsOpenIsIgnored() {
        // The launch counter is static and outlives other tests.
        MainActivityTest.resetStandIns();
        ReviewBridge review = MainActivityTest.bridge(MainActivityTest.start(), "Review");
        review.request();
        review.request();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ReviewManagerFactory.launched);
        review.request();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ReviewManagerFactory.launched);
    }
}
