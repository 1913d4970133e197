/*
 * Keeps tab appearance in step with selection: on construction the first tab is shown active and
 * the others dimmed, then each selection or unselection callback restyles that tab, and a
 * selection also reports the new tab position to onPageChanged.
 */
package com.stealthcopter.nexusrevamped.ui

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.stealthcopter.nexusrevamped.R

class TabLayoutListener(
    private val context: Context,
    tabLayout: TabLayout,
    private val onPageChanged: (Int) -> Unit
) :
    TabLayout.OnTabSelectedListener {

    init {
        // getTabAt returns null once the index passes the last tab, and tabSelected ignores null
        // tabs through its safe calls.
        tabSelected(tabLayout.getTabAt(0), true)
        for (i in 1..tabLayout.tabCount) {
            tabSelected(tabLayout.getTabAt(i), false)
        }
    }

    private fun tabSelected(tab: TabLayout.Tab?, active: Boolean) {
        // Active tabs are fully opaque and tinted with the accent colour; inactive tabs drop to
        // 60% opacity with the white text tint.
        tab?.view?.alpha = if (active) 1.0f else 0.6f
        tab?.icon?.setTint(
            ContextCompat.getColor(
                context,
                if (active) R.color.colorAccent else R.color.white_text
            )
        )
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        tabSelected(tab, true)
        onPageChanged(tab.position)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        tabSelected(tab, false)
    }

}
