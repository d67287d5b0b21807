/*
 * Abstract class f extends h2_2, implements w0_2, and requires v to return an f.
 */
package y5

import x5.h2_2
import x5.w0_2

abstract class f : w0_2, h2_2() {
    abstract fun v(): f
}
