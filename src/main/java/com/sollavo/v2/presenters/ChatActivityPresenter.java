/*
 * Presenter for the chat screen that sits between a listener and a ChatActivityModel it creates
 * and gives the same listener. It builds FirebaseUI adapter options from the model's room query,
 * turning each snapshot into a ChatMessage. It places a banner ad in a container, either a Google
 * AdView or a Facebook banner depending on the model. It also shows a name-entry dialog that
 * stores the name through the model. openConnection and closeConnection wrap the model's database
 * connection, and closeConnection also destroys whichever banner was created.
 */
package com.sollavo.v2.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.ChatAdapter;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.models.mvp.ChatActivityModel;
import com.nobexinc.v2.rc.R;

public class ChatActivityPresenter {

	private ChatActivityModel model;

	private ChatActivityListener listener;

	private AlertDialog nameDialog;

	private boolean loginHasBeenOpened = false;

	private com.facebook.ads.AdView facebookBannerAd;
	private AdView chatBannerAd;

	/**
	 * Destroys and nulls each banner that exists, so a repeated call does nothing.
	 */
	private void clearAd()
	{
		if(facebookBannerAd != null)
		{
			facebookBannerAd.destroy();
			facebookBannerAd = null;
		}
		if(chatBannerAd != null)
		{
			chatBannerAd.destroy();
			chatBannerAd = null;
		}
	}

	/**
	 * Returns null when the model has no ad unit id; otherwise returns a BANNER-size Google view
	 * or a 50-high Facebook view. The caller casts the result to one type, so isGoogleAd must give
	 * the same answer here and in initAdAndRequest.
	 */
	private View getAdView(Context context)
	{
		String adUnitId = model.getAdUnitId();

		if(!TextUtils.isEmpty(adUnitId))
		{
			if(model.isGoogleAd())
			{
				AdView result = new AdView(context);
				result.setAdSize(AdSize.BANNER);
				result.setAdUnitId(model.getAdUnitId());
				return result;

			} else
			{
				return new com.facebook.ads.AdView(context, adUnitId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
			}
		}
		return null;
	}

	private FirebaseRecyclerOptions<ChatMessage> getOptions()
	{
		return new FirebaseRecyclerOptions.Builder<ChatMessage>().setQuery(model.getFirebaseDatabaseWithRoom(), getParser())
				.build();
	}

	private SnapshotParser<ChatMessage> getParser()
	{
		return new SnapshotParser<ChatMessage>() {
			@NonNull
			@Override
			public ChatMessage parseSnapshot(DataSnapshot snapshot)
			{
				// The snapshot key is not part of the stored value, so it is copied in as the
				// message id; a null value is returned unchanged.
				ChatMessage result = snapshot.getValue(ChatMessage.class);
				if(result != null)
				{
					result.setId(snapshot.getKey());
				}
				return result;
			}
		};
	}

	/**
	 * Makes exactly one listener callback: userAuthorised with the stored name when one exists,
	 * otherwise userNotExists.
	 */
	public void checkForUserNamer()
	{
		if(model.isUserNameExists())
		{
			listener.userAuthorised(model.getUserName());
		} else
		{
			listener.userNotExists();
		}
	}

	public void closeConnection()
	{
		model.closeDbConnection();
		clearAd();
	}

	/**
	 * Each call builds a new adapter over freshly built options; the context argument is not used.
	 */
	public ChatAdapter getAdapter(Context context)
	{
		return new ChatAdapter(getOptions());
	}


	/**
	 * The view is added to the container before loading starts, and the field is kept so clearAd
	 * can destroy it later.
	 */
	public void initAdAndRequest(ViewGroup container)
	{
		if(model.isGoogleAd())
		{
			chatBannerAd = (AdView) getAdView(container.getContext());
			if(chatBannerAd != null)
			{
				container.addView(chatBannerAd);

				AdRequest adRequest = new AdRequest.Builder().build();
				chatBannerAd.loadAd(adRequest);
			}
		} else
		{
			facebookBannerAd = (com.facebook.ads.AdView) getAdView(container.getContext());
			if(facebookBannerAd != null)
			{
				container.addView(facebookBannerAd);

				facebookBannerAd.loadAd();
			}
		}
	}

	/**
	 * The presenter only stores this flag; callers set and read it.
	 */
	public boolean isLoginHasBeenOpened()
	{
		return loginHasBeenOpened;
	}

	public void openConnection()
	{
		model.openDbConnection();
	}

	public void removeItemsLessThan(long time)
	{
		model.removeItemsWithTime(time);
	}

	public void sendMessage(Context context, String text)
	{
		model.sendMessage(context, text);
	}

	public void setLoginHasBeenOpened(boolean value)
	{
		this.loginHasBeenOpened = value;
	}

	public void showUserNameDialog(Context ctx)
	{
		DialogInterface.OnClickListener dialogListener;

		// The click handler reads nameDialog when the button is tapped, after show() below has
		// assigned it. If the user_name field is not found, the dialog stays open.
		dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				TextInputEditText userName = nameDialog.findViewById(R.id.user_name);
				if(userName != null)
				{
					model.updateName(userName.getText().toString());

					// hide keyboard
					InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden using the text field's window token before the dialog
					// is dismissed.
					inputMethodManager.hideSoftInputFromWindow(userName.getWindowToken(), 0);

					dialog.dismiss();
				}
			}
		};

		// Because setCancelable is false, back or an outside tap cannot close the dialog; only the
		// positive button does.
		nameDialog = new AlertDialog.Builder(ctx).setView(R.layout.user_name_dialog_layout)
				.setTitle(LocaleUtils.getInstance().getString(R.string.enter_user_name))
				.setPositiveButton(LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button), dialogListener)
				.setCancelable(false)
				.show();
	}

	public void updateMessageHint(EditText editText)
	{
		editText.setHint(model.getMessageHint());
	}

	/**
	 * The presenter itself calls only userAuthorised and userNotExists; the same listener instance
	 * is also handed to the model.
	 */
	public interface ChatActivityListener
	{
		void dataLoaded();

		void failedToLoadData();

		void userAuthorised(String userName);

		void userNotExists();
	}

	public ChatActivityPresenter(ChatActivityListener listener)
	{
		model = new ChatActivityModel(listener);
		this.listener = listener;
	}
}
