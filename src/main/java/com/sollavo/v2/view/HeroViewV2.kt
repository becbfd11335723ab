/*
 * Hero view with a single image. Its overrides give RootHeroView the layout to inflate and an
 * attribute hook that reads nothing, and findViews binds the heroImage view to imageView.
 */
package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import com.facebook.drawee.view.SimpleDraweeView
import com.sollavo.v2.view.hero.RootHeroView
import com.nobexinc.v2.rc.R

/**
 * The one-image hero of the home tab; its image is what the user clicks.
 */
class HeroViewV2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RootHeroView(context, attrs, defStyleAttr) {

    /**
     * lateinit: reading it before findViews has run throws UninitializedPropertyAccessException.
     */
    lateinit var imageView: SimpleDraweeView
        private set

    override fun layoutID(): Int {
        return R.layout.layout_hero_image_home
    }

    override fun dataFromAttributeSet(context: Context, attrs: AttributeSet?) {
    }

    override fun findViews(context: Context) {
        imageView = findViewById(R.id.heroImage)
    }
}
