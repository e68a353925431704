/*
 * Message delivery states, declared in the order pending, sent, delivered, read.
 */
package org.torravik.data

enum class DeliveryMark {
    PENDING,
    SENT,
    DELIVERED,
    READ,
}
