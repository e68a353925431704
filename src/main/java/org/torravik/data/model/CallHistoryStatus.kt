/*
 * Lists the five outcomes that a call history record can carry.
 */
package org.torravik.data.model

enum class CallHistoryStatus {
    COMPLETED,
    MISSED,
    DECLINED,
    CANCELLED,
    NO_ANSWER
}
