/*
 * Static, read-only word lists that other code reads. This object holds no logic, so matching,
 * casing and suffix handling are all defined by its callers.
 */
package org.torravik.identity

/**
 * Word lists for the username content policy.
 */
object UsernamePolicyData {
    val substring: List<String> = listOf(
        "fuck", "phuck", "fvck", "fuk", "cunt", "nigger", "nigga", "faggot", "whore",
        "slut", "bitch", "bastard", "asshole", "arsehole", "dickhead", "cocksucker",
        "shit", "penis", "vagina", "porn", "dildo", "twat", "jizz", "blowjob",
        "handjob", "bollock", "wanker", "pussy", "milf", "jerkoff",
    )

    /**
     * A Set rather than a List, giving constant-time lookups of whole words.
     */
    val token: Set<String> = setOf(
        "ass", "arse", "cock", "dick", "tit", "tits", "titty", "boob", "sex", "anal",
        "anus", "cum", "piss", "prick", "wank", "fap",
        "rape", "rapist", "retard", "homo", "fag", "spic", "kike", "chink", "coon",
        "gook", "dyke", "tranny", "nazi",
    )

    val suffix: List<String> = listOf("s", "es", "y", "ies", "er", "ers", "ing", "ed", "head", "face", "hole", "wad", "bag")

    /**
     * Many entries contain a substring entry; for example, scunthorpe contains one of them.
     */
    val allow: List<String> = listOf(
        "scunthorpe", "penistone", "shiitake", "shitake", "mishit", "niggard",
        "fuku", "pussycat", "pussywillow", "pussyfoot", "cocky", "snigger", "milford", "milfoil",
        "ishita", "kshitij",
        "spice",
        "spicy",
        "spices",
        "spicer",
        "cocker", "booby",
    )

    /**
     * Underscored forms such as no_reply are listed separately from their plain forms.
     */
    val reserved: Set<String> = setOf(
        "admin", "administrator", "root", "support", "help", "helpdesk", "torravik",
        "system", "sysadmin", "moderator", "mod", "staff", "security", "official",
        "service", "services", "info", "noreply", "no_reply",
        "postmaster", "abuse", "webmaster", "hostmaster", "api", "bot", "bots",
        "daemon", "daemons", "owner", "operator", "null", "undefined",
    )

    /**
     * Every entry ends in an underscore, while reserved also lists bot and daemon as whole names.
     */
    val reservedPrefix: List<String> = listOf("bot_", "daemon_", "swarm_", "agent_", "bee_", "drone_", "torravik_")
}
