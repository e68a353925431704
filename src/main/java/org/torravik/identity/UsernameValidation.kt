package org.torravik.identity

import java.util.Locale

/**
 * Client-side check of a username against [UsernamePolicyData]. Two layers:
 *
 * 1. Reserved identifiers, by exact match or prefix.
 * 2. Offensive words, by the usual evasion layers (leetspeak, separator tricks,
 *    token/suffix matching, qualifier allow-list).
 */
object UsernameValidation {
    const val MIN_LENGTH = 3
    const val MAX_LENGTH = 32
    const val RESERVED_MESSAGE = "This username is reserved"
    const val NOT_ALLOWED_MESSAGE = "This username isn't allowed"

    // -- Public API

    /**
     * User-facing error for a username, or `null` when it looks usable. Checks
     * run in order — length, then character set, then separators, then the
     * reserved/offensive word screen — and the first failure wins.
     */
    fun formatError(username: String): String? {
        // Trimming before the length check means surrounding spaces don't count, and lowercasing
        // first means uppercase input passes the character check.
        val handle = username.lowercase().trim()
        if (handle.length !in MIN_LENGTH..MAX_LENGTH) {
            return "Username must be $MIN_LENGTH-$MAX_LENGTH characters"
        }
        if (!handle.all(::isAllowed)) {
            return "Only lowercase letters, digits, and '_' are allowed"
        }
        // The length check guarantees at least three characters, so first() and last() can't fail.
        if (isSeparator(handle.first()) || isSeparator(handle.last())) {
            return "Username can't start or end with '_'"
        } else if (isReserved(handle)) {
            return RESERVED_MESSAGE
        } else if (isOffensive(handle)) {
            return NOT_ALLOWED_MESSAGE
        }
        return null
    }

    /** Drop anything outside the allowed alphabet as the user types. */
    fun sanitizeInput(raw: String): String = raw.lowercase().filter { isAllowed(it) }

    // -- Word screen (reserved)

    /** True if [username] is a reserved identifier (exact match) or carries a reserved prefix. */
    fun isReserved(username: String): Boolean {
        val lower = username.lowercase()
        return lower in UsernamePolicyData.reserved ||
            UsernamePolicyData.reservedPrefix.any(lower::startsWith)
    }

    // -- Word screen (offensive)

    /**
     * True if [username] contains an offensive term — in the separator-stripped
     * leetspeak views, the separator-stripped no-digit view (each also
     * run-collapsed), or as a banned `_`-token (also run-collapsed).
     */
    fun isOffensive(username: String): Boolean {
        val lower = username.lowercase()
        // Dropping '_' catches terms split by separators. The no-digit view catches digits used as
        // padding inside a word.
        val joined = lower.replace("_", "")
        val joinedNoDigits = joined.filterNot { it.isDigit() }

        // A '1' may stand for 'i' or 'l', so both readings are screened, each also run-collapsed:
        // six views in all.
        val views = listOf(
            leet(joined, 'i'),
            leet(joined, 'l'),
            joinedNoDigits,
        ).flatMap { listOf(it, collapseRuns(it)) }

        // Allow-listed words are masked before the substring search.
        fun containsBanned(text: String): Boolean {
            var s = text
            // Each masked word becomes '-', which no username contains, so no banned substring can
            // form across the gap it leaves.
            for (safe in UsernamePolicyData.allow) s = s.replace(safe, "-")
            return UsernamePolicyData.substring.any(s::contains)
        }

        return views.any(::containsBanned) ||
            tokens(lower).any { tokenBanned(it) || tokenBanned(collapseRuns(it)) }
    }

    // -- Word screen internals

    private fun isAllowed(ch: Char): Boolean =
        ch in 'a'..'z' || ch in '0'..'9' || isSeparator(ch)

    private fun isSeparator(ch: Char): Boolean = ch == '_'

    /** Undo common character substitutions ([keep] is what '1' becomes, i or l). */
    private fun leet(s: String, keep: Char): String = s.map { ch ->
        when (ch) {
            '3' -> 'e'; '1' -> keep; '0' -> 'o'; '5' -> 's'
            '4' -> 'a'; '7' -> 't'; '8' -> 'b'; '9' -> 'g'
            else -> ch
        }
    }.joinToString("")

    /**
     * Split a lowercased username into word tokens: each non-empty `_`-segment
     * contributes its non-empty parts between digit runs, plus the whole
     * segment's leetspeak-undone i-form and l-form.
     */
    private fun tokens(u: String): List<String> {
        val out = mutableListOf<String>()
        for (segment in u.split('_').filter(String::isNotEmpty)) {
            // "abc12def" gives the parts "abc" and "def", so a banned word hidden behind digits is
            // still found as a whole token.
            out += segment.split(Regex("[0-9]+")).filter(String::isNotEmpty)
            out += leet(segment, 'i')
            out += leet(segment, 'l')
        }
        return out
    }

    /** One screening layer's test for a single token/view. */
    private fun tokenBanned(token: String): Boolean =
        when {
            // The allow-list is checked first, so an allow-listed token is never banned, even if
            // it also appears in the banned-token list.
            token in UsernamePolicyData.allow -> false
            token in UsernamePolicyData.token -> true
            UsernamePolicyData.suffix.any { suf ->
                token.endsWith(suf) && token.removeSuffix(suf) in UsernamePolicyData.token
            } -> true
            else -> false
        }

    /** Collapse runs of a repeated character into a single one. */
    private fun collapseRuns(s: String): String =
        buildString {
            // For example, "aaabbba" becomes "aba". Legitimate double letters collapse too, so
            // "ll" is matched as "l".
            for (ch in s) if (isEmpty() || last() != ch) append(ch)
        }
}
