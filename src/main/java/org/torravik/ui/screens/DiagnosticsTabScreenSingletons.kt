/*
 * Fixed "-90°", "+90°" and "Reset" labels, each typed with a RowScope receiver so it fits
 * row-scoped content slots such as a Button's.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val minus90Label: @Composable RowScope.() -> Unit = { Text("-90°") }

val plus90Label: @Composable RowScope.() -> Unit = { Text("+90°") }

val resetLabel: @Composable RowScope.() -> Unit = { Text("Reset") }
