/*
 * Suspends the caller until the shared answered deferred is completed elsewhere.
 */
package org.torravik

import kotlinx.coroutines.CompletableDeferred

internal class OnPushCallSetAliveAction(
    private val answered: CompletableDeferred<Unit>,
) {
    suspend operator fun invoke() {
        answered.await()
    }
}
