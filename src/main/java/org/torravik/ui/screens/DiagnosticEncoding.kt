/*
 * Names the two diagnostic audio encodings: raw PCM or Opus.
 */
package org.torravik.ui.screens

internal enum class DiagnosticEncoding {
  RAW_PCM,
  OPUS
}
