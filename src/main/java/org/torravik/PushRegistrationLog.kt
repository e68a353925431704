/*
 * Logs the push registration status, and appends the error only when it is non-empty.
 */
package org.torravik

/** `push: registration result …` line. */
internal fun logPushRegistration(model: TorravikAppViewModel, status: String, error: String) {
    model.log(
        "push: registration result status=$status" +
            if (error.isNotEmpty()) " error=$error" else "",
    )
}
