package com.dreamlin.base.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Page with a layout binding [B].
 */
abstract class BaseFragment<B : Any> : Fragment() {
    lateinit var binding: B

    abstract fun getLayoutId(): Int

    /** Returns true when the page has handled the back press itself. */
    open fun handleBackPressed(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val root = inflater.inflate(getLayoutId(), container, false)
        binding = createBinding(root)
        return root
    }

    /** Leaves this page. */
    fun goBack() {
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }
}
