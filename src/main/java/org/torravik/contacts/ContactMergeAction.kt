/*
 * Outcomes that ContactMerge.action picks for a remote contact record.
 */
package org.torravik.contacts

enum class ContactMergeAction { IGNORE, ADOPT, DELETE }
