/*
 * Backs a per-station chat room stored in Firebase Realtime Database under a child named by the
 * current station id. On construction it reads that node once and tells the presenter's listener
 * whether loading worked. The other methods send messages under that node, prune old ones by their
 * "time" child, and toggle the shared database connection. They also read the user name, avatar
 * and ad settings from app preferences and client features.
 */
package com.sollavo.v2.models.mvp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.ChatActivityPresenter;
import com.nobexinc.v2.rc.R;

import java.util.Random;

public class ChatActivityModel {

    private ChatActivityPresenter.ChatActivityListener listener;
    private DatabaseReference mFirebaseDatabase;

    /**
     * The one-shot read only reports success or failure. The snapshot itself is not passed on, and
     * the listener is removed after the first result.
     */
    public ChatActivityModel(final ChatActivityPresenter.ChatActivityListener listener) {
        this.listener = listener;
        mFirebaseDatabase = FirebaseDatabase.getInstance().getReference();
        mFirebaseDatabase.child(SollavoDataStore.getInstance().getCurrentStationId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                listener.dataLoaded();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                listener.failedToLoadData();
            }
        });
    }

    /**
     * goOffline acts on the whole default FirebaseDatabase instance, so every reference in the app
     * loses its connection, not just this room.
     */
    public void closeDbConnection(){
        FirebaseDatabase.getInstance().goOffline();
    }

    public String getAdUnitId() {
        ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        if (model != null && model.getFeatureAds() != null) {
            return model.getFeatureAds().getBannerAd();
        }
        return "";
    }

    public DatabaseReference getFirebaseDatabase() {
        return mFirebaseDatabase;
    }

    public DatabaseReference getFirebaseDatabaseWithRoom(){
        String id = SollavoDataStore.getInstance().getCurrentStationId();
        return mFirebaseDatabase.child(id);
    }

    public String getMessageHint(){
        return LocaleUtils.getInstance().getString(R.string.app_message_title);
    }

    public String getUserAvatar(){
        return PreferenceSettings.getInstance().getUserLogo();
    }

    public String getUserName(){
        return PreferenceSettings.getInstance().getUserName();
    }

    public boolean isGoogleAd() {
        ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        // Google ads are the default: the result is true when client features or their ad section
        // are missing. Otherwise it is true only if the ad network string equals "adMob" exactly,
        // case included.
        return model == null || model.getFeatureAds() == null || TextUtils.equals(model.getFeatureAds().getAdNetwork(), "adMob");
    }

    public boolean isUserNameExists(){
        return !TextUtils.isEmpty(PreferenceSettings.getInstance().getUserName());
    }

    public void openDbConnection(){
        FirebaseDatabase.getInstance().goOnline();
    }

    /**
     * Selects children whose "time" is at or below the limit, since endAt is inclusive. For
     * example, a limit of 1000 matches times 900 and 1000 but not 1001.
     */
    public void removeItemsWithTime(long lessThanTimeMillis){
        final String id = SollavoDataStore.getInstance().getCurrentStationId();
        // addValueEventListener stays attached after the first result. Later changes to the
        // matching range fire again and remove any newly matching entries.
        mFirebaseDatabase.child(id).orderByChild("time").endAt(lessThanTimeMillis).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        child.getRef().removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("MainActivityModel", "Error found");
            }
        });
    }

    public void sendMessage(final Context context, String message) {
        ChatMessage chatMessage = new ChatMessage(message, getUserName(), getUserAvatar());
        String id = SollavoDataStore.getInstance().getCurrentStationId();
        // push() creates a new unique, time-ordered child key, so messages never overwrite each
        // other. The completion result is only logged.
        mFirebaseDatabase.child(id).push().setValue(chatMessage, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError != null) {
                    Log.d("MainActivityModel", databaseError.getMessage());
                } else {
                    Log.d("MainActivityModel", "Message sent successful");
                }
            }
        });
    }

    /**
     * Makes the stored name unique-ish by adding a suffix from 1 to 100. For example, if
     * nextInt(100) returns 41, "sam" is stored as "sam_42".
     */
    public void updateName(String userName){
        Random random = new Random();
        int value = random.nextInt(100);
        String stringAppend = String.valueOf(value + 1);
        PreferenceSettings.getInstance().setUserName(userName + "_" + stringAppend);
        // An existing avatar is kept. Only an empty logo is replaced by "default_avatar".
        if (TextUtils.isEmpty(PreferenceSettings.getInstance().getUserLogo())){
            random.nextInt(7);
            PreferenceSettings.getInstance().setUserLogo("default_avatar");
        }
    }
}
