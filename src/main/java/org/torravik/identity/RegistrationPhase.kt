package org.torravik.identity

/**
 * The UI phases of registration.
 */
enum class RegistrationPhase { USERNAME, EMAIL, WAITING_FOR_LINK, REDEEMING, CREDENTIALS, FAILED }
