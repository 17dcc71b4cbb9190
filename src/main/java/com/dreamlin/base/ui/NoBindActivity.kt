package com.dreamlin.base.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/** Base activity that hosts fragment pages over its content. */
open class NoBindActivity : AppCompatActivity() {

    /**
     * The last added fragment that is still visible. Pages are added over android.R.id.content, so
     * this is the top page.
     */
    val currentFragment: Fragment?
        get() = supportFragmentManager.fragments.lastOrNull { it.isAdded && !it.isHidden }

    /** Shows the page added under [tag], or adds the one [factory] builds. */
    fun navigateFragment(tag: String, factory: () -> Fragment, withAnim: Boolean = false) {
        val transaction = supportFragmentManager.beginTransaction()
        if (withAnim) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        // When a page is already added under this tag, it is shown again and factory is not
        // called.
        val shown = supportFragmentManager.findFragmentByTag(tag)
        if (shown == null) {
            transaction.add(android.R.id.content, factory(), tag)
        } else {
            transaction.show(shown)
        }
        // Other pages are not hidden, and a page shown again keeps its place under pages added
        // later.
        transaction.commitAllowingStateLoss()
    }
}
