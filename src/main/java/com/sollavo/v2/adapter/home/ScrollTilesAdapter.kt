/*
 * Binds a section's tiles to RecyclerView cells and fixes each cell's width when a width is given.
 * The current show and the playing song are captured when the adapter is built, so a change to
 * them shows only once a new adapter is made. Each bound cell gets a touch listener that sends the
 * lifted finger to the holder's handleClick. handleClick passes the tile and its position to the
 * optional listener.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel
import com.nobexinc.v2.rc.R

/**
 * The tiles of one home section, in a grid or in a horizontal row. The tile of the current show is
 * marked "On air", with the playing song in place of its subtitle.
 *
 * @param tileWidth the width of a tile in a row, or 0 for the grid's column width
 */
class ScrollTilesAdapter(
    private val context: Context,
    private val tiles: ArrayList<TileModel>,
    private val tileWidth: Int,
    private val listener: HomeTilesAdapter.OnItemClickListener?,
    private val currentShow: ShowModel?,
    private val playingSong: SongModel?
) : RecyclerView.Adapter<ScrollTilesAdapter.TileViewHolder>() {

    override fun getItemCount(): Int {
        return tiles.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
        val tileView = LayoutInflater.from(context).inflate(R.layout.item_tile_home, parent, false)
        // A width of 0 or less keeps the width from the tile layout.
        if (tileWidth > 0) {
            tileView.layoutParams.width = tileWidth
        }
        return TileViewHolder(tileView)
    }

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        holder.onBindView(position)
    }

    inner class TileViewHolder(tileView: View) : HomeViewHolder(tileView) {
        private val image: SimpleDraweeView = tileView.findViewById(R.id.tileImage)
        private val title: TextView = tileView.findViewById(R.id.tileTitle)
        private val subtitle: TextView = tileView.findViewById(R.id.tileSubtitle)
        private val onAir: View = tileView.findViewById(R.id.tileOnAir)

        override fun onBindView(position: Int) {
            val tile = tiles[position]
            // A tile without a show is never on air, even when no show is current and both are
            // null.
            val isOnAir = tile.show != null && tile.show == currentShow
            val song = playingSong
            // Artist and title are joined with " - " and empty parts are skipped: artist A with
            // title T gives "A - T", and artist A with an empty title gives "A".
            val subtitleText = if (isOnAir && song != null) {
                context.getString(R.string.home_now_playing, listOf(song.artist, song.title).filter { !it.isNullOrEmpty() }.joinToString(" - "))
            } else {
                tile.subtitle
            }
            title.text = tile.title
            subtitle.text = subtitleText
            subtitle.visibility = if (subtitleText.isNullOrEmpty()) View.GONE else View.VISIBLE
            onAir.visibility = if (isOnAir) View.VISIBLE else View.GONE
            image.setImageURI(tile.imageUrl)
            itemView.setOnTouchListener(ScrollTilesAdapterTileTouchListener(this))
        }

        override fun handleClick(v: View) {
            val position = adapterPosition
            // NO_POSITION means the cell is no longer bound to a tile, so the click is dropped.
            if (position != RecyclerView.NO_POSITION) {
                listener?.onTileClick(tiles[position], position, v)
            }
        }
    }
}
