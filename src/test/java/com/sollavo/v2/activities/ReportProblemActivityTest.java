/*
 * Exercises the problem report screen in three tests. An empty e-mail and then a malformed one
 * must each set an error on the email layout and leave the send button enabled. A well-formed
 * address disables the button and relabels it while sending. With the stub server running, the
 * report is posted and the screen closes with a toast. Without the server, the send fails and the
 * button gets back its normal label and enabled state.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import stubserver.StubServer;

/**
 * The report screen: the e-mail checked before anything is sent, then the log and the message
 * posted to the station server while the button shows that it is sending.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemActivityTest {

    @Test
    public void badEmailShowsErrorAndSendsNothing() {
        Activity activity = Robolectric.buildActivity(ReportProblemActivity.class).setup().get();
        TextInputLayout layout = activity.findViewById(R.id.emailLayout);

        // The first click checks the empty case. The second, with an address lacking a full
        // domain, shows that the check covers the address's form, not only emptiness.
        activity.findViewById(R.id.sendButton).performClick();
        assertEquals(activity.getString(R.string.email_cant_be_empty), String.valueOf(layout.getError()));

        ((EditText) activity.findViewById(R.id.email)).setText("listener@station");
        activity.findViewById(R.id.sendButton).performClick();
        assertEquals(activity.getString(R.string.email_not_valid), String.valueOf(layout.getError()));
        // The button staying enabled shows that no send was started.
        assertTrue(activity.findViewById(R.id.sendButton).isEnabled());
    }

    /**
     * Opens a fresh screen, fills a valid address and a message, clicks send, and checks the
     * sending state before returning. startsWith lets the label carry more text after the
     * in-process string.
     */
    private static Activity sendFrom(String email) {
        Activity activity = Robolectric.buildActivity(ReportProblemActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.reportMessage)).setText("The stream stops");
        activity.findViewById(R.id.sendButton).performClick();
        assertFalse(activity.findViewById(R.id.sendButton).isEnabled());
        assertTrue(((Button) activity.findViewById(R.id.sendButton)).getText().toString()
                .startsWith(activity.getString(R.string.send_report_in_process)));
        return activity;
    }

    @Test
    public void reportIsPostedWithLogThenScreenCloses() throws Exception {
        StubServer server = AppSupport.startServer();
        try {
            Activity activity = sendFrom("listener@station.example");
            // The screen finishing marks the end of the request. The saved body must hold the
            // address, the message and the text logcat, which the test uses as the sign that the
            // log was attached.
            AppSupport.idleUntil(activity::isFinishing);
            assertEquals(activity.getString(R.string.reported_error_notification), ShadowToast.getTextOfLatestToast());
            Path received = Files.list(server.receivedDir("/api/report")).findFirst().get();
            String body = new String(Files.readAllBytes(received));
            assertTrue(body.contains("listener@station.example"));
            assertTrue(body.contains("The stream stops"));
            assertTrue(body.contains("logcat"));
        } finally {
            server.stop();
        }
    }

    /**
     * No stub server is started here, so the request fails. The test waits for the button to be
     * enabled again, then checks that its label is back to report_problem and that the screen
     * stays open.
     */
    @Test
    public void failedSendRestoresTheButton() throws Exception {
        Activity activity = sendFrom("listener@station.example");
        AppSupport.idleUntil(() -> activity.findViewById(R.id.sendButton).isEnabled());
        assertEquals(activity.getString(R.string.report_problem), ((Button) activity.findViewById(R.id.sendButton)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}
