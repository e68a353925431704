/*
 * Replaces the model's user search results with the strings from a JSON reply's matches array.
 */
package org.torravik

import org.json.JSONObject

internal class StartClientOnUserSearchResultAction(
    private val resultJson: String,
    private val model: TorravikAppViewModel,
) {
    suspend operator fun invoke() {
        // A missing matches array or any parse error yields an empty list, so the earlier results
        // are still cleared.
        val matches: List<String> = try {
            val arr = JSONObject(resultJson).optJSONArray("matches")
            if (arr != null) (0 until arr.length()).map { arr.getString(it) } else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
        model.userSearchResults.clear()
        model.userSearchResults.addAll(matches)
    }
}
