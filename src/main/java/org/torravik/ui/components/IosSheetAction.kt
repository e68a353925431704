/*
 * Holds the label, destructive flag (true by default) and action of one sheet button.
 */
package org.torravik.ui.components

class IosSheetAction(val text: String, val destructive: Boolean = true, val onClick: () -> Unit)
