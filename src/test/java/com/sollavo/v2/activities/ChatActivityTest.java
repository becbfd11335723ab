/*
 * Checks the chat screen's first-use flow. With a current station set before the activity is
 * built, the screen asks for a user name in a dialog and stores a suffixed form of it. A typed
 * message is then sent, and it must appear in the room list with the stored name, leaving the
 * input field empty.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Before
    public void setUp() {
        // Set before the activity is built, so the screen starts with a current station id.
        SollavoDataStore.getInstance().setCurrentStationId("station-a");
    }

    @Test
    public void asksForANameThenPostsWhatIsTypedToTheRoomList() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        View root = chat.getWindow().getDecorView();
        // Waits until the message list is on screen before looking for the name dialog.
        AppSupport.idleUntil(() -> chat.findViewById(R.id.list_of_messages).isShown());

        // Takes the latest dialog to be the name prompt; any other dialog here would fail the cast
        // or the field lookup.
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.user_name)).setText("sam");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppSupport.idleUntil(() -> !nameDialog.isShowing());
        // The stored name is the typed one plus an underscore and digits, for example sam_1234, so
        // only its shape can be checked.
        assertTrue(PreferenceSettings.getInstance().getUserName().matches("sam_\\d+"));

        ((EditText) chat.findViewById(R.id.type_message)).setText("hello from the chat test");
        chat.findViewById(R.id.send_message_container).performClick();
        AppSupport.idleUntil(() -> AppSupport.visibleListTexts(root).contains("hello from the chat test"));
        // The sender's stored name must also appear among the list texts, beside the message.
        assertTrue(AppSupport.visibleListTexts(root).contains(PreferenceSettings.getInstance().getUserName()));
        // An empty field shows that the input is cleared once the message is sent.
        assertEquals("", ((EditText) chat.findViewById(R.id.type_message)).getText().toString());
    }
}
