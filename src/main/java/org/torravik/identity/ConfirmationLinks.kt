package org.torravik.identity

import android.net.Uri

/**
 * The links the identity service mails out: `https://<server>/<kind>?token=…`, one path per kind.
 * The manifest's intent filters on MainActivity declare the same three paths.
 */
const val REGISTRATION_LINK_PATH = "/confirm-registration"
const val EMAIL_CHANGE_LINK_PATH = "/confirm-email"
const val RECOVERY_LINK_PATH = "/recover"

/** The token of a registration link, or null for any other link or none. */
fun registrationConfirmationToken(uri: Uri?): String? = linkToken(uri, REGISTRATION_LINK_PATH)

/** The token of an email-change link, or null for any other link or none. */
fun emailChangeConfirmationToken(uri: Uri?): String? = linkToken(uri, EMAIL_CHANGE_LINK_PATH)

/** The token of a recovery (password reset) link, or null for any other link or none. */
fun recoveryRedeemConfirmationToken(uri: Uri?): String? = linkToken(uri, RECOVERY_LINK_PATH)

// All three parsers see the same intent data, so each takes a token only from its own path.
private fun linkToken(uri: Uri?, path: String): String? {
    if (uri == null || (uri.scheme != "https" && uri.scheme != "http") || uri.path != path) return null
    return uri.getQueryParameter("token")?.trim()?.takeIf { it.isNotEmpty() }
}
