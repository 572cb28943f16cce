/*
 * Integer codes for which way a bridge between A and B passes.
 */
package org.telnovio.teamtalkgo.tt

/** Bridge direction (0 = both ways). */
const val DIR_BOTH = 0
const val DIR_A_TO_B = 1   // only A to B
const val DIR_B_TO_A = 2   // only B to A
