/*
 * Empty package-private class with no members, fields or behaviour.
 */
package com.evtario.jmftoy.analysis;

class VODTransportStream$1 {
}
