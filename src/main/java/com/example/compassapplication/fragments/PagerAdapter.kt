/*
 * Supplies a two-page pager with CompassFragment at position 0 and MapFragment at position 1. Both
 * are created once in init, so getItem returns the same instance for a given position every time.
 */
package com.example.compassapplication.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class PagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {
    private val fragments: MutableList<Fragment> = ArrayList()
    override fun getItem(i: Int): Fragment {
        return fragments[i]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    init {
        fragments.add(CompassFragment())
        fragments.add(MapFragment())
    }
}
