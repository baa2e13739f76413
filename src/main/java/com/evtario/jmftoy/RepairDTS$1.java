/*
 * Declares an empty package-private class with no members.
 */
package com.evtario.jmftoy;

class RepairDTS$1 {
}
