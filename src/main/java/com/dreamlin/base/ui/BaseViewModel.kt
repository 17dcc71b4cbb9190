package com.dreamlin.base.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call

/** Server reply: code 0 carries data, 401 means the token has expired. */
class ApiResponse<T>(val code: Int = 0, val msg: String? = null, val data: T? = null)

open class BaseViewModel : ViewModel() {
    /**
     * Holds the action code of the last request that ran out of retries.
     */
    protected val error = MutableLiveData<Int>()
    val tokenExpired = MutableLiveData<Boolean>()

    fun errorLiveData(): LiveData<Int> = error

    /** Runs [call] off the main thread; a failure runs [again] while [retries] are left, then posts [action]. */
    protected fun <T> request(
        action: Int,
        retries: Int,
        call: () -> Call<ApiResponse<T>>,
        again: (Int) -> Unit,
        onData: (T) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // A network failure and an HTTP error, whose body is null, both give null here.
            val body = runCatching { call().execute().body() }.getOrNull()
            val data = body?.data
            when {
                // A 401 is never retried and never posted as an error.
                body?.code == 401 -> tokenExpired.postValue(true)
                // Code 0 with null data counts as a failure. onData runs on an IO thread.
                body?.code == 0 && data != null -> onData(data)
                // again receives the retries left, so retries = 1 gives two tries in all before
                // the error is posted.
                retries > 0 -> again(retries - 1)
                else -> error.postValue(action)
            }
        }
    }
}
