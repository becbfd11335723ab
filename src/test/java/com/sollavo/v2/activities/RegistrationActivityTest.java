/*
 * Drives the registration screen under Robolectric in two tests. The first opens it with the skip
 * extra, then submits an empty form. The second clears the RegistrationManager singleton and
 * starts the stub server. It then picks an image through the activity-result flow, fills the form
 * and waits for the screen to finish. Last, it checks the result code, the registered state and
 * the request bodies the server saved for the upload and register paths.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.clients.RegistrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import stubserver.StubServer;

/**
 * The registration screen: skip when allowed, the form's errors shown on its fields, and a valid
 * form with a picked image: the image uploaded, then the user registered with its address.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    @Test
    public void skipShownAndEmptyFormRefused() {
        // The skip extra is set so the skip button can be checked. setup() takes the activity
        // through create, start and resume, so its views exist before any click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)
                .putExtra(RegistrationActivity.SKIP_AVAILABLE_KEY, true);
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skipButton).getVisibility());

        // Clicking register with every field empty must put an error on both the email and the
        // name layouts. String.valueOf turns a missing (null) error into the text null, so the
        // equality fails instead of throwing.
        activity.findViewById(R.id.registerButton).performClick();
        assertEquals(activity.getString(R.string.email_cant_be_empty),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.emailLayout)).getError()));
        assertEquals(activity.getString(R.string.registration_name_empty),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.nameLayout)).getError()));
    }

    /**
     * Sets a field's text by view id; the cast assumes the id belongs to an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void pickedImageIsUploadedThenUserRegistered() throws Exception {
        // Sets the private static field named instance to null by reflection, so a manager left
        // there by an earlier test is dropped before this one registers.
        Field instance = RegistrationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The server is stopped in finally, so a failed assertion does not leave it running.
        StubServer server = AppSupport.startServer();
        try {
            // The read permission is granted before the image click, because the test expects that
            // click to start the picker activity at once.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
            activity.findViewById(R.id.registrationImage).performClick();
            // The intent the click started is taken back and answered with RESULT_OK and a file
            // Uri, which is how the activity receives the picked image. The three written bytes
            // only give the upload something to send.
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            File image = new File(activity.getCacheDir(), "picked.png");
            Files.write(image.toPath(), new byte[]{1, 2, 3});
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

            // Password and repeat hold the same text, so the form can pass its checks.
            type(activity, R.id.name, "Dana");
            type(activity, R.id.surname, "Levi");
            type(activity, R.id.email, "dana@station.example");
            type(activity, R.id.password, "secret");
            type(activity, R.id.repeatPassword, "secret");
            activity.findViewById(R.id.registerButton).performClick();
            // The test waits until the activity finishes itself before reading what the server
            // received.
            AppSupport.idleUntil(activity::isFinishing);

            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(RegistrationManager.getInstance(activity).isRegistered());
            // The server keeps each received request body as a file under a directory per path.
            // The upload body must name the profile_image part. The register body must hold the
            // first name and the URL-encoded uploads/profile.png address.
            Path upload = Files.list(server.receivedDir("/api/upload/image")).findFirst().get();
            assertTrue(new String(Files.readAllBytes(upload)).contains("profile_image"));
            String account = new String(Files.readAllBytes(Files.list(server.receivedDir("/api/register")).findFirst().get()));
            // The body is passed as the assertion message, so a failure shows what was sent.
            assertTrue(account, account.contains("first_name=Dana") && account.contains("uploads%2Fprofile.png"));
        } finally {
            server.stop();
        }
    }
}
