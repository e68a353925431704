package org.torravik.identity

/**
 * The UI phases of account recovery: by email (EMAIL → CODEWORD → WAITING_FOR_LINK → REDEEMING) or
 * by username and recovery phrase (CODEWORD_DIRECT), both ending in CREDENTIALS or FAILED.
 */
enum class RecoveryPhase {
    CHOOSE_METHOD, EMAIL, CODEWORD, WAITING_FOR_LINK, REDEEMING, CODEWORD_DIRECT, CREDENTIALS, FAILED,
}
