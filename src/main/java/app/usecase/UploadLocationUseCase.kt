package app.usecase

import app.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Posts the user's place to the server; [invoke]'s callback tells whether it arrived. */
class UploadLocationUseCase(private val api: ApiClient) {
    operator fun invoke(params: Map<String, Any?>, scope: CoroutineScope, onResult: (Boolean) -> Unit) {
        scope.launch(Dispatchers.IO) {
            // A thrown error, a null body or a non-zero code all give false. onResult runs on an
            // IO thread, not the main thread.
            onResult(runCatching { api.uploadLocation(params).execute().body()?.code == 0 }.getOrDefault(false))
        }
    }
}
