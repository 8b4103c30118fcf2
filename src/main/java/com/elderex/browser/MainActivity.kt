package com.elderex.browser

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.elderex.browser.databinding.ActivityMainBinding

/** The start: four pages in a ViewPager2, switched by the bottom row of buttons. */
class MainActivity : FragmentActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 每个页面打开网址时都交给浏览页
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            when (fragment) {
                is BookmarksFragment -> fragment.onOpenUrl = ::openInBrowser
                is MessagesFragment -> fragment.onOpenUrl = ::openInBrowser
                is NewsFragment -> fragment.onOpenUrl = ::openInBrowser
            }
        }

        binding.viewPager.isUserInputEnabled = false
        binding.viewPager.offscreenPageLimit = PAGE_COUNT - 1
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = PAGE_COUNT
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> BrowserFragment()
                1 -> BookmarksFragment()
                2 -> MessagesFragment()
                else -> NewsFragment()
            }
        }

        listOf(binding.navBrowser, binding.navBookmarks, binding.navMessages, binding.navNews)
            .forEachIndexed { index, button ->
                button.setOnClickListener { binding.viewPager.setCurrentItem(index, false) }
            }
    }

    private fun browser() =
        supportFragmentManager.fragments.filterIsInstance<BrowserFragment>().firstOrNull()

    private fun openInBrowser(url: String) {
        binding.viewPager.setCurrentItem(0, false)
        browser()?.navigateTo(url)
    }

    /** 清除消息按钮上的未读角标 */
    fun markMessagesRead() {
        binding.navMessages.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.viewPager.currentItem == 0 && browser()?.goBack() == true) return
        super.onBackPressed()
    }

    companion object {
        private const val PAGE_COUNT = 4
    }
}
