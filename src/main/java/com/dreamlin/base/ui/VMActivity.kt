/*
 * Base activity that sets its layout and builds the binding from the content frame's first child,
 * which exists only after setContentView. It then gets its view model and calls onInit before
 * initView. Subclasses react to the tokenExpired signal through handleTokenExpired.
 */
package com.dreamlin.base.ui

import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider

abstract class VMActivity<B : Any, VM : BaseViewModel> : NoBindActivity() {
    lateinit var binding: B
    lateinit var viewModel: VM

    abstract fun getLayoutId(): Int

    abstract fun viewModelClass(): Class<VM>

    abstract fun onInit()

    abstract fun initView()

    /** Called when the view model reports that the server refused the user's token. */
    open fun handleTokenExpired() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        binding = createBinding(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        viewModel = ViewModelProvider(this)[viewModelClass()]
        viewModel.tokenExpired.observe(this) { handleTokenExpired() }
        onInit()
        initView()
    }
}
