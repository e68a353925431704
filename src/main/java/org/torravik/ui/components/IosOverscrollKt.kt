@file:JvmName("IosOverscrollKt")

package org.torravik.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Remembers one [IosOverscroll] across recompositions.
 */
@Composable
fun rememberIosOverscroll(): IosOverscroll = remember { IosOverscroll() }
