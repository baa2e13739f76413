/*
 * Declares an empty package-private class with no members.
 */
package com.evtario.jmftoy;

class PlayWindow$1 {
}
