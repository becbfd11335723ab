/*
 * A placeholder page that inflates a static layout and, once its view is set up while attached,
 * shows the localized generic content error through the base class. It reports the TEST drawer
 * item type and has no scroll view. Search, refresh, retry and model-fetch callbacks do nothing.
 */
package com.sollavo.v2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView

import com.sollavo.core.models.PageModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.utils.LocaleUtils
import com.nobexinc.v2.rc.R

class EmptyFragment : BaseFragment() {

    override fun getScrollView(): RecyclerView? {
        return null
    }

    override fun setParentSearchView(searchView: SearchView?) {

    }

    override fun searchProcessing(query: String?) {

    }

    override fun getDrawerItemType(): PageModel.Type
        = PageModel.Type.TEST

    /**
     * The false attachToRoot argument returns the view unattached, so the fragment machinery adds
     * it to the container.
     */
    override fun onViewCreate(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_empty, container, false)
    }

    override fun retryMainModelRequest() {

    }

    override fun setupCreatedView(view: View?, savedInstanceState: Bundle?) {
        // The error is shown only while the fragment is attached to its host, so a detached
        // fragment skips the localized lookup and the base class call.
        if (isAdded) {
            showErrorMessage(LocaleUtils.getInstance().getString(R.string.generic_content_error_message))
        }
    }

    override fun notifiedModelFetched(notificationName: String?, fetchedModel: Any?) {

    }

    override fun notifiedModelFetchFailed(notificationName: String?, error: Throwable?) {

    }

    override fun refreshPage(onDemandShowModel: ShowModel?, currentlyPlayedTrack: SongModel?, isAudioPlaying: Boolean) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
