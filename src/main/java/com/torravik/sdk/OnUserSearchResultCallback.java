/*
 * Search reply callback that receives its results as one JSON String, not parsed objects.
 */
package com.torravik.sdk;

@FunctionalInterface
public interface OnUserSearchResultCallback {
    void onUserSearchResult(String resultsJson);
}
