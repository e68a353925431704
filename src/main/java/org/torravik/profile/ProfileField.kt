/*
 * Pairs one profile text value, empty by default, with its visibility setting.
 */
package org.torravik.profile

data class ProfileField(
    val value: String = "",
    val visibility: ProfileVisibility,
)
