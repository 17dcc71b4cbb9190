package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Runs [block] in [scope] after [millis]. */
fun delayRun(scope: CoroutineScope, millis: Long, block: () -> Unit) = scope.launch {
    delay(millis)
    block()
}
