/*
 * Shows one hero image in the carousel and reports the hero when the image is tapped. setImage
 * stores the hero, the scale type and the callback in plain fields, and onCreateView applies them
 * to a Fresco SimpleDraweeView. These values are not saved in fragment arguments, so a page that
 * the system recreates has no hero: it shows no image and ignores taps. ImageView scale types are
 * converted to Fresco's own types; any type without a match becomes FIT_CENTER.
 */
package com.sollavo.v2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.sollavo.core.models.section.HeroItem
import com.nobexinc.v2.rc.R

/**
 * One page of the heroes carousel: the hero's image, which reports the hero when clicked.
 */
class SectionHeroFragment : Fragment() {

    private var item: HeroItem? = null
    private var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
    private var onClick: ((HeroItem) -> Unit)? = null

    /**
     * Must be called before the view is created; a later call does not change a view that already
     * exists.
     */
    fun setImage(item: HeroItem, scaleType: ImageView.ScaleType, onClick: (HeroItem) -> Unit) {
        this.item = item
        this.scaleType = scaleType
        this.onClick = onClick
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val imageView = inflater.inflate(R.layout.fragment_section_hero_home, container, false) as SimpleDraweeView
        imageView.hierarchy.setActualImageScaleType(frescoScaleType(scaleType))
        // When no hero was set, the image stays empty and no click listener is attached.
        item?.let { hero ->
            imageView.setImageURI(hero.url)
            // The callback is read when the image is tapped, so a null callback makes the tap do
            // nothing.
            imageView.setOnClickListener { onClick?.invoke(hero) }
        }
        return imageView
    }

    /**
     * The image view draws through Fresco, which has its own scale types.
     */
    private fun frescoScaleType(type: ImageView.ScaleType): ScalingUtils.ScaleType {
        // Each named ImageView type maps to the Fresco type of the same name. FIT_CENTER and
        // MATRIX fall through to FIT_CENTER.
        return when (type) {
            ImageView.ScaleType.CENTER -> ScalingUtils.ScaleType.CENTER
            ImageView.ScaleType.CENTER_CROP -> ScalingUtils.ScaleType.CENTER_CROP
            ImageView.ScaleType.CENTER_INSIDE -> ScalingUtils.ScaleType.CENTER_INSIDE
            ImageView.ScaleType.FIT_START -> ScalingUtils.ScaleType.FIT_START
            ImageView.ScaleType.FIT_END -> ScalingUtils.ScaleType.FIT_END
            ImageView.ScaleType.FIT_XY -> ScalingUtils.ScaleType.FIT_XY
            else -> ScalingUtils.ScaleType.FIT_CENTER
        }
    }
}
