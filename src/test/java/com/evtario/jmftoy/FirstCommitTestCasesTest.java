/*
 * Gathers three JUnit test classes that sit in the main source tree into one suite, so the test
 * run includes them.
 */
package com.evtario.jmftoy;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The first commit's TestCases, which live with the main code, run with the project's tests.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
	com.evtario.jmftoy.seeker.TestAvailString.class,
	com.evtario.jmftoy.seeker.TestInterval.class,
	com.evtario.jmftoy.timegraph.VideoBitRate.TestTimeMap.class,
})
public class FirstCommitTestCasesTest {
}
