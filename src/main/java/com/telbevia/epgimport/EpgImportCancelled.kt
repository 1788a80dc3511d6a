package com.telbevia.epgimport

/** Thrown when a cooperative cancellation interrupts EPG work. */
class EpgImportCancelled : RuntimeException("EPG import cancelled")
