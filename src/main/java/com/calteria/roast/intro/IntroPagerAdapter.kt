/*
 * Supplies three fixed intro pages to a ViewPager. Each page is inflated from the same layout and
 * given a title, summary and image chosen by position. instantiateItem adds the view to the
 * container and returns the view itself as the page key, so isViewFromObject compares by equality
 * and destroyItem removes that same view.
 */
package com.calteria.roast.intro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.calteria.roast.R

internal class IntroPagerAdapter : PagerAdapter() {

    companion object {
        /**
         * Matches the three branches in instantiateItem; a position outside 0 to 2 would keep the
         * layout's default content.
         */
        private const val COUNT = 3
    }

    override fun getCount(): Int = COUNT

    override fun instantiateItem(parent: ViewGroup, position: Int): Any {
        // The view is inflated without attaching, because it is added to the container explicitly
        // below.
        val view = (LayoutInflater.from(parent.context).inflate(R.layout.view_intro, parent, false)) as ViewGroup
        when (position) {
            0 -> {
                view.findViewById<TextView>(R.id.tvTitle).text = parent.context.getString(R.string.intro_title_1)
                view.findViewById<TextView>(R.id.tvSummary).text = parent.context.getString(R.string.intro_summary_1)
                view.findViewById<ImageView>(R.id.ivPicture).setImageResource(R.drawable.onboarding_image_1)
            }
            1 -> {
                view.findViewById<TextView>(R.id.tvTitle).text = parent.context.getString(R.string.intro_title_2)
                view.findViewById<TextView>(R.id.tvSummary).text = parent.context.getString(R.string.intro_summary_2)
                view.findViewById<ImageView>(R.id.ivPicture).setImageResource(R.drawable.onboarding_image_2)
            }
            2 -> {
                view.findViewById<TextView>(R.id.tvTitle).text = parent.context.getString(R.string.intro_title_3)
                view.findViewById<TextView>(R.id.tvSummary).text = parent.context.getString(R.string.intro_summary_3)
                view.findViewById<ImageView>(R.id.ivPicture).setImageResource(R.drawable.onboarding_image_3)
            }
        }
        // The page must be in the container before it is returned; the returned view is the object
        // later passed to destroyItem and isViewFromObject.
        parent.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
}
