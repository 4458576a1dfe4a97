/*
 * Supplies a fixed six pages, each built by AudioPostFragment.newInstance from its page position.
 */
package com.calteria.roast.chat.audio

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class AudioPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment = AudioPostFragment.newInstance(position)
    override fun getCount() = 6
}
