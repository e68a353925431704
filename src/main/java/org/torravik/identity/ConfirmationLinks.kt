package org.torravik.identity

import android.net.Uri

/**
 * The links the identity service mails out: `torravik://<kind>?token=…`, one host per kind.
 * The manifest's intent filters on MainActivity declare the same three links.
 */
const val CONFIRMATION_LINK_SCHEME = "torravik"
const val REGISTRATION_LINK_HOST = "register"
const val EMAIL_CHANGE_LINK_HOST = "email-change"
const val RECOVERY_LINK_HOST = "recover"

/** The token of a registration link, or null for any other link or none. */
fun registrationConfirmationToken(uri: Uri?): String? = linkToken(uri, REGISTRATION_LINK_HOST)

/** The token of an email-change link, or null for any other link or none. */
fun emailChangeConfirmationToken(uri: Uri?): String? = linkToken(uri, EMAIL_CHANGE_LINK_HOST)

/** The token of a recovery (password reset) link, or null for any other link or none. */
fun recoveryRedeemConfirmationToken(uri: Uri?): String? = linkToken(uri, RECOVERY_LINK_HOST)

// All three parsers see the same intent data, so each takes a token only from its own host.
private fun linkToken(uri: Uri?, host: String): String? {
    if (uri == null || uri.scheme != CONFIRMATION_LINK_SCHEME || uri.host != host) return null
    return uri.getQueryParameter("token")?.trim()?.takeIf { it.isNotEmpty() }
}
