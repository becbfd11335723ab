/*
 * Tracks one item's like/dislike rating, flips it when the user taps like or dislike, and saves
 * the result through FavoritesManager. setFavModel loads the starting rating and tells the
 * listener to redraw without a message. changeLikeState does not notify the listener itself, so
 * callers call manageLikeState afterwards.
 */
package com.sollavo.core.clients

import com.sollavo.core.models.Rating
import com.nobexinc.v2.rc.R

class LikeDislikeManager(private val listener: LikeDislikeManagerListener) {

    var mState: Rating? = null

    private var mFavModel: FavoritesManager.IFavoriteModel? = null

    var resId: Int = 0

    val favModel: FavoritesManager.IFavoriteModel?
        get() = mFavModel

    fun setFavModel(favModel: FavoritesManager.IFavoriteModel) {
        mFavModel = favModel
        mState = favModel.likeStatus
        manageLikeState(false)
    }

    private fun addModelState() {
        mFavModel?.let {
            FavoritesManager.getInstance().manage(it, mState)
        }
    }

    fun manageLikeState(withMessage: Boolean = true) {
        listener.onManagedLikeState(mState, withMessage)
    }

    /**
     * Picks the message for a tap and keeps it in resId for callers to read. If no branch matches,
     * such as a second dislike tap, resId keeps its previous value.
     */
    private fun manageToast(newState: Rating): Int {

        if (mState == Rating.LIKE) {
            resId = R.string.toast_favorite_removed
        } else if (newState == Rating.LIKE) {
            resId = R.string.toast_favorite_added
        } else if (mState != Rating.DISLIKE && newState == Rating.DISLIKE) {
            resId = R.string.toast_thanks_for_feedback
        }

        return resId
    }

    /**
     * Any newState other than LIKE counts as a dislike tap. Each button toggles: LIKE then LIKE
     * gives UNLIKE, and DISLIKE then LIKE gives LIKE.
     */
    fun changeLikeState(newState: Rating) {
        manageToast(newState)

        if (newState == Rating.LIKE) {
            mState = if (mState == Rating.LIKE) Rating.UNLIKE else Rating.LIKE
        } else {
            mState = if (mState == Rating.DISLIKE) Rating.UNDISLIKE else Rating.DISLIKE
        }

        addModelState()
    }

    interface LikeDislikeManagerListener {
        fun onManagedLikeState(mState: Rating?, withMessage: Boolean)
    }
}
