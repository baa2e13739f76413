/*
 * Applet that builds and adds a MultiTool in its constructor; init does nothing.
 */
package com.evtario.jmftoy;

import java.applet.Applet;

public class MultiToolApplet extends Applet {

	public MultiToolApplet() {
		MultiTool tool = new MultiTool();
		add(tool);
	}

	@Override
	public void init() {
	}

}
