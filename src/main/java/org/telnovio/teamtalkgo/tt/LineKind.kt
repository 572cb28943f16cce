package org.telnovio.teamtalkgo.tt

/** Tipos de línea de mensaje. */
enum class LineKind { CHANNEL, PRIVATE, BROADCAST, SYSTEM }
