/*
 * Holds the registration details as compile-time constants, which are inlined wherever they are
 * read.
 */
package org.telnovio.teamtalkgo

// Registration name and key; empty when unregistered.
object License {
    const val REGISTRATION_NAME: String = ""
    const val REGISTRATION_KEY: String = ""
}
