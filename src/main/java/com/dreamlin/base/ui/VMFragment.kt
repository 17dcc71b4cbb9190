package com.dreamlin.base.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/** Page with a binding and a view model; it is the click listener of its views. */
abstract class VMFragment<B : Any, VM : BaseViewModel> : BaseFragment<B>(), View.OnClickListener {
    lateinit var viewModel: VM

    abstract fun getViewModelClass(): Class<VM>

    abstract fun initViews()

    open fun bindViewModel() {}

    open fun onViewClicked(v: View) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoped to this fragment, not shared with the activity.
        viewModel = ViewModelProvider(this)[getViewModelClass()]
        bindViewModel()
        // bindViewModel runs before initViews.
        initViews()
    }

    /**
     * A view must have this fragment set as its listener for onViewClicked to receive its clicks.
     */
    override fun onClick(v: View) = onViewClicked(v)

    /** Shows what [factory] builds with [bundle] as arguments: a popup, or a page in the activity. */
    fun showPage(tag: String, factory: () -> Fragment, bundle: Bundle? = null) {
        // A new page is always built. If a page is already added under tag, navigateFragment shows
        // the old one and this one is dropped along with its bundle. Outside a NoBindActivity
        // nothing is shown.
        val page = factory().apply { arguments = bundle }
        if (page is DialogFragment) {
            page.show(parentFragmentManager, tag)
        } else {
            (activity as? NoBindActivity)?.navigateFragment(tag, { page })
        }
    }

    fun openPage(tag: String, factory: () -> Fragment) = showPage(tag, factory)
}
