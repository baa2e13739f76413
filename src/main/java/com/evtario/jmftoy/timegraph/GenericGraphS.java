package com.evtario.jmftoy.timegraph;

/**
 * A graph whose axis interval and scale types equal the data types.
 */
public class GenericGraphS
  <XT extends Comparable, YT extends Comparable>
  extends GenericGraph<XT, XT, XT, YT, YT, YT>
{

} // end class GenericGraphS
