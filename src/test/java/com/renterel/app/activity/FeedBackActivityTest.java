/*
 * Tests FeedBackActivity's send button against a stub server that each test starts fresh, pointing
 * the server URL preference at it before the activity is built. One test waits for the activity to
 * finish, then checks the opinion the server received and the thanks toast. The other sends only
 * blanks and checks that nothing reaches the server.
 */
package com.renterel.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.renterel.app.R;
import com.renterel.app.data.source.remote.ServiceFactory;
import com.renterel.app.util.Prefs;
import com.renterel.app.util.WaitFor;
import com.renterel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** FeedBackActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
    private Application app;
    private StubServer server;
    private FeedBackActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        Prefs.putPref(app, ServiceFactory.PREF_SERVER_URL, server.url());
        // Built after the preference is written, so the activity's requests reach this test's
        // server.
        activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.et_feedback)).setText(text);
        activity.findViewById(R.id.btn_feedback_send).performClick();
    }

    @Test
    public void sendsTheOpinionThanksAndCloses() throws Exception {
        send("More hats please");
        // Sending completes in the background, and finishing the activity is its last visible
        // step, so that is what the wait polls for.
        WaitFor.until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("More hats please", server.received("feedbackRelevant/getUserOpinion").get(0).get("opinion"));
        assertEquals(app.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyOpinionIsRefused() throws Exception {
        // Whitespace-only text counts as empty.
        send("   ");
        // There is nothing to wait for, so a fixed sleep and one idle let any stray request go out
        // before the empty server list is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(server.received("feedbackRelevant/getUserOpinion").isEmpty());
    }
}
