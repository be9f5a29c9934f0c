/*
 * Keeps a bottom navigation menu and a fragment container in step with a list of navigation items.
 * populate clears the container's fragments, rebuilds the menu with one entry per item, and
 * selects a starting tab. selectTab hides every fragment in the container, shows or adds the
 * chosen handler's fragment, and then refreshes the activity's bar themes and toolbar.
 * currentTabIndex is the shared state: it is -1 when no tab is shown, and both populate and
 * release reset it so that the next selectTab always runs.
 */
package app

import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.R
import com.lanmetra.thechurchapp.handlers.common.NavigationItem

/**
 * The main screen's tabs: one bottom navigation item per navigation item (its menu item id is the
 * tab index) and the selected tab's handler fragment in the viewPager container. Visited tabs
 * stay added (hidden), so they keep their state.
 */
class MainTabsView(private val activity: AppCompatActivity, rootView: View) {
    val bottomNavigation: BottomNavigationView? = rootView.findViewById(R.id.bottom_tabbar)
    /**
     * Entries may be null: a null item gets a tab with an empty title and no fragment.
     */
    private var items: List<NavigationItem?> = emptyList()

    /**
     * selectTab returns early when asked for this index, so populate sets it back to -1 to force
     * the first selection.
     */
    var currentTabIndex: Int = -1
        private set

    val itemCount: Int
        get() = items.size

    val currentNavigationItem: NavigationItem?
        get() = items.getOrNull(currentTabIndex)

    init {
        // Menu item ids are the tab indices, so the id goes straight to selectTab; returning true
        // shows the item as selected.
        bottomNavigation?.setOnItemSelectedListener { item ->
            selectTab(item.itemId)
            true
        }
    }

    fun fragmentAt(index: Int): Fragment? = items.getOrNull(index)?.navigationHandler?.fragment

    fun populate(navigationItems: List<NavigationItem?>?, selectedIndex: Int) {
        val fragmentManager = activity.supportFragmentManager
        // drop the tabs of an earlier populate, or those the system restored after a recreate
        val transaction = fragmentManager.beginTransaction()
        fragmentManager.fragments.filter { it.id == R.id.viewPager }.forEach { transaction.remove(it) }
        // The removal is committed at once so that the selectTab call that follows no longer finds
        // these fragments; allowing state loss lets it run after the state has been saved.
        transaction.commitNowAllowingStateLoss()
        items = navigationItems ?: emptyList()
        currentTabIndex = -1
        bottomNavigation?.menu?.let { menu ->
            menu.clear()
            // At most maxItemCount entries get a menu item. For example, with 7 items and a
            // maximum of 5, the menu holds ids 0 to 4, yet selectTab still accepts indices 5 and
            // 6.
            items.take(bottomNavigation.maxItemCount).forEachIndexed { index, item ->
                menu.add(Menu.NONE, index, index, item?.title ?: "").setIcon(R.drawable.tab_icon)
            }
        }
        if (items.isEmpty()) return
        // A selectedIndex out of range falls back to the first tab: -1 or 9 with 4 items gives 0.
        val index = if (selectedIndex in items.indices) selectedIndex else 0
        bottomNavigation?.menu?.findItem(index)?.isChecked = true
        selectTab(index)
    }

    fun selectTab(index: Int) {
        // Tapping the current tab again, or passing an index outside items, changes nothing.
        if (index == currentTabIndex || index !in items.indices) return
        val fragmentManager = activity.supportFragmentManager
        val handler = items[index]?.navigationHandler
        // a fragment not shown here may belong to a destroyed activity (retained handler): use a new one
        if (handler?.fragment?.isAdded == false) handler.resetFragment()
        val transaction = fragmentManager.beginTransaction()
        // Every fragment in the container is hidden, not only the previous tab's, so only the
        // chosen one stays visible.
        fragmentManager.fragments.filter { it.id == R.id.viewPager }.forEach { transaction.hide(it) }
        val fragment = handler?.fragment
        if (fragment != null) {
            // A fragment that was visited before is only shown again and keeps its state; on its
            // first visit it is added.
            if (fragment.isAdded) transaction.show(fragment) else transaction.add(R.id.viewPager, fragment)
        }
        transaction.commitNowAllowingStateLoss()
        currentTabIndex = index
        (activity as? BaseActivity)?.let {
            it.applyBarThemes()
            it.updateToolbarLayout()
        }
    }

    /** Lets the handlers drop their fragments once the main screen is gone. */
    fun release() {
        bottomNavigation?.setOnItemSelectedListener(null)
        // Each handler drops its fragment, so a later populate starts with fresh fragments.
        items.forEach { it?.navigationHandler?.resetFragment() }
        items = emptyList()
        currentTabIndex = -1
    }
}
