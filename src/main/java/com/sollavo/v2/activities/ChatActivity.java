/*
 * Hosts a chat screen whose messages come from a realtime database through ChatActivityPresenter,
 * which supplies the list adapter and reports back through the ChatActivityListener callbacks.
 * onCreate makes sure Firebase is configured, wires the views and opens the presenter's
 * connection. onStart checks that a user name exists, sets the input hint and starts the adapter
 * listening, and onStop stops it again. The list, input and send button become visible only once
 * dataLoaded fires, which also requests the banner ad. The connection is closed on back navigation
 * and again on destroy.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.push.FirebasePushRegistrar;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ChatAdapter;
import com.sollavo.v2.presenters.ChatActivityPresenter;
import com.nobexinc.v2.rc.R;

public class ChatActivity extends TrackableActivity implements ChatActivityPresenter.ChatActivityListener, View.OnClickListener {

    /**
     * Created in onCreate only after the Firebase check passes, so it stays null when the activity
     * finishes early.
     */
    ChatActivityPresenter presenter;
    ViewGroup sendMessage;
    EditText message;
    ProgressBar loadinIndicator;
    RecyclerView listOfMessages;
    ChatAdapter adapter;
    LinearLayoutManager mManager;
    ViewGroup adParent;
    private static final String TAG = ChatActivity.class.getSimpleName();

    @Override
    protected boolean showStationSpinner() {
        // The chat page never shows the station selector, which setupStationSpinner also hides.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Closes the presenter's connection before the default back handling finishes the
        // activity.
        presenter.closeConnection();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Only the send container reacts, and only when the typed text is non-empty, so blank
        // messages are never passed to the presenter.
        if (view.getId() == R.id.send_message_container && !TextUtils.isEmpty(message.getText().toString())) {
            String message_text = message.getText().toString();
            presenter.sendMessage(this, message_text);
            // Clears the field and hides the keyboard after the text has been handed to the
            // presenter.
            message.setText("");
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(message.getWindowToken(), 0);


        }
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // If Firebase is not set up yet it is configured here; when that fails the activity
        // finishes and skips all view and presenter setup.
        if (!FirebasePushRegistrar.getInstance().isInitialized(this)) {
            if (!FirebasePushRegistrar.getInstance().configureFirebase(this)) {
                finish();
                return;
            }
        }

        adParent = findViewById(R.id.chatBannerAdContainer);
        presenter = new ChatActivityPresenter(this);
        sendMessage = findViewById(R.id.send_message_container);
        sendMessage.setOnClickListener(this);
        message = findViewById(R.id.type_message);
        loadinIndicator = findViewById(R.id.database_loading_indicator);
        listOfMessages = findViewById(R.id.list_of_messages);
        mManager = new LinearLayoutManager(this);

        listOfMessages.setLayoutManager(mManager);
        adapter = presenter.getAdapter(this);
        listOfMessages.setAdapter(adapter);
        // Keeps the newest message in view whenever items are inserted.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int startInd, int count) {
                // Scrolls toward the end of the list, using the item count after the insert.
                mManager.smoothScrollToPosition(listOfMessages, null, adapter.getItemCount());
                // When the insert lands on the last position, the message before it is rebound;
                // for example, with 6 items and an insert at index 5, item 4 is notified as
                // changed.
                if (startInd == (adapter.getItemCount() - 1))
                    adapter.notifyItemChanged(startInd - 1);
            }
        });
        // Opened last, after the adapter is attached to the list, so incoming data has a list to
        // show in.
        presenter.openConnection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presenter is not created when the activity finishes early in onCreate
        if (presenter != null) {
            presenter.closeConnection();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home button has an action, and it goes through onBackPressed so the
        // connection is closed too; every item is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter answers through userNotExists when no user name is stored, which opens the
        // name dialog.
        presenter.checkForUserNamer();
        presenter.updateMessageHint(message);
        // Paired with stopListening in onStop, so the adapter only listens while the screen is
        // started.
        adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.stopListening();
    }

    protected void setToolbarTitle() {
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.menu_title_chat));
    }

    @Override
    protected void setupStationSpinner() {
        super.setupStationSpinner();
        // The inherited setup still runs, but its container is hidden on this page.
        spinnerParent.setVisibility(View.GONE);
    }

    @Override
    public void userAuthorised(String userId) {

    }

    @Override
    protected RecyclerView getScrollView() {
        // No list is handed to the base class for its scroll handling.
        return null;
    }

    @Override
    public void userNotExists() {
        presenter.showUserNameDialog(this);
    }

    @Override
    public void dataLoaded() {
        Logger.logD(TAG + ": Realtime database data loaded");
        // Swaps the loading indicator for the chat views, then asks the presenter to load the
        // banner ad into adParent.
        loadinIndicator.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        listOfMessages.setVisibility(View.VISIBLE);
        sendMessage.setVisibility(View.VISIBLE);
        presenter.initAdAndRequest(adParent);
    }

    @Override
    public void failedToLoadData() {
        Logger.logD(TAG + ": Realtime database data failed to load");
    }

    @Override
    protected boolean isFloatingPage() {
        // Reads the CHAT page settings; a missing feature model or page model means the page is
        // not treated as floating.
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeaturesModel == null) {
            return false;
        }
        PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.CHAT);
        return pageModel != null && pageModel.isFloatingAd();
    }
}
