/*
 * Declares three constants, START, REPLACE and IGNORE, carrying no data or behavior.
 */
package org.torravik.push

enum class WatchStart {
    START,
    REPLACE,
    IGNORE,
}
