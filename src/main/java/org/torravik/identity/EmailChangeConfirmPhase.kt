package org.torravik.identity

/**
 * The UI phases of confirming an email change from its link.
 */
enum class EmailChangeConfirmPhase { REDEEMING, SUCCESS, FAILED }
