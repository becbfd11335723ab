/*
 * Gives a ViewPager2 one SectionHeroFragment per hero item. Each fragment shows its item's image
 * center-cropped and passes taps to the OnImageClick given when the adapter is built.
 */
package com.sollavo.v2.adapter.home

import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sollavo.core.models.section.HeroItem
import com.sollavo.v2.fragments.SectionHeroFragment

class SectionHeroAdapter(
    fm: FragmentActivity,
    var items: ArrayList<HeroItem>,
    private val imageLClickListener: OnImageClick

) : FragmentStateAdapter(fm) {

    override fun createFragment(position: Int): Fragment {
        val item = items[position]
        val fragment = SectionHeroFragment()
        fragment.setImage(item,ImageView.ScaleType.CENTER_CROP){
            imageLClickListener.onClick(it)
        }
        return fragment
    }

    interface OnImageClick{
        fun onClick(heroItem: HeroItem)
    }

    override fun getItemCount(): Int {
        // The size is read from the public items list on every call, so replacing or changing that
        // list changes the page count.
        return items.size
    }
}
