package org.torravik.ui.components

import androidx.compose.foundation.OverscrollEffect
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection

/**
 * iOS-style overscroll handle exposing the effect, nested-scroll connection and pull state
 * of one shared [IosOverscrollEffect].
 */
class IosOverscroll internal constructor() {
    /**
     * All three properties read this one instance, so effect, connection and pulledUp describe the
     * same state.
     */
    private val impl = IosOverscrollEffect()

    val effect: OverscrollEffect get() = impl
    val connection: NestedScrollConnection get() = impl.nestedScrollConnection
    val pulledUp: Boolean get() = impl.pulledUp
}
