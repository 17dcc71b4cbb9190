package com.dreamlin.base.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseFragment<B : Any> : Fragment() {
    /**
     * Set in onCreateView; reading it before then throws.
     */
    lateinit var binding: B

    abstract fun getLayoutId(): Int

    /** Returns true when the page has handled the back press itself. */
    open fun handleBackPressed(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the view itself.
        val root = inflater.inflate(getLayoutId(), container, false)
        binding = createBinding(root)
        return root
    }

    /** Runs [call] off the main thread, then hands its result, null when it failed, to [show]. */
    fun <T> load(call: () -> T?, show: (T?) -> Unit) = lifecycleScope.launch {
        // show runs on the main thread, and only while lifecycleScope is alive, so a page
        // destroyed before the call returns never sees the result. Any exception from call becomes
        // null.
        show(withContext(Dispatchers.IO) { runCatching(call).getOrNull() })
    }

    fun goBack() {
        // Allowing state loss lets this work after onSaveInstanceState, but the removal may then
        // be lost on restore.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }
}
