package org.torravik.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Whether content is currently drawn under the tab bar.
class TabBarBackdrop {
    /**
     * Backed by Compose state so readers recompose when it changes.
     */
    var contentUnder by mutableStateOf(false)
}
