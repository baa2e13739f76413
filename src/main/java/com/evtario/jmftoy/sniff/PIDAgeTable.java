/*
 * Declares an empty class with no fields or methods.
 */
package com.evtario.jmftoy.sniff;

public class PIDAgeTable
{
}
