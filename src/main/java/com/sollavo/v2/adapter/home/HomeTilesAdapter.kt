/*
 * Base for home-screen RecyclerView adapters that hands RecyclerView's callbacks to abstract hooks
 * a subclass fills in. Item count, view type and holder creation pass straight through. Binding
 * first maps the adapter position through getTilePosition and passes the result to the holder.
 * Subclasses also take feeds, search queries, the playing song, the current show and a click
 * listener. The nested listener reports tile clicks, long tile clicks and hero clicks.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel
import com.sollavo.core.utils.Logger

abstract class HomeTilesAdapter<T : HomeViewHolder>(val context: Context, val lifecycle: Lifecycle) : RecyclerView.Adapter<T>() {

    abstract fun setFeeds(feedModel: FeedModel?, updateAdapter: Boolean = true)

    abstract fun isHeader(position: Int): Boolean

    abstract fun setAllowAdRequest(allowAdRequest: Boolean)

    abstract fun getItemsCount(): Int

    abstract fun getItemType(position: Int): Int

    abstract fun getTilePosition(position: Int): Int

    abstract fun setOnItemClickListener(listener: OnItemClickListener)

    abstract fun search(query: String)

    abstract fun createHolder(parent: ViewGroup, viewType: Int): T

    abstract fun setPlayingSong(song: SongModel?)

    abstract fun setCurrentShow(show: ShowModel?)

    abstract fun removeObserver()

    override fun getItemCount(): Int {
        return getItemsCount()
    }

    override fun getItemViewType(position: Int): Int {
        return getItemType(position)
    }

    override fun onBindViewHolder(holder: T, position: Int) {
        Logger.logD(javaClass.simpleName + " : BindViewHolder with position - " + position)
        // The holder gets the position from getTilePosition, not the raw adapter position, so a
        // subclass whose rows differ from its tiles can map one to the other.
        holder.onBindView(getTilePosition(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T {
        return createHolder(parent, viewType)
    }

    interface OnItemClickListener {
        fun onTileClick(model: TileModel?, position: Int, tileView: View?)
        fun onLongTileClick(model: TileModel?, position: Int, tileView: View?)
        fun onHeroClick(model: ShowModel?, showView: View?)
    }
}
