/*
 * Runs block after millis in scope; cancelling the returned Job first skips it.
 */
package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun delayRun(scope: CoroutineScope, millis: Long, block: () -> Unit) = scope.launch {
    delay(millis)
    block()
}
