package org.torravik.data

/** A single emoji pill shown under a message: which emoji, how many reacted,
 *  and whether the viewer is among them. */
data class ReactionSummary(val emoji: String, val count: Int, val mine: Boolean)
