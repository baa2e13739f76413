package com.evtario.jmftoy;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * A ManyTool holding a fixed set of tools, ready to be added to whatever layout.
 * To make your own, copy the code and edit the list of tools.
 */
public class DuoTool extends ManyTool {
    /**
     * Edit this array to change the set of tools; each class is handed to ManyTool as is.
     */
    private static Class[] TOOLS = { MotorolaBombs.class, Spot0LengthAdaptations.class, FindMotorolaLandmine.class };
    
    public DuoTool() {
	super(TOOLS);
    }
	
    public static void main(String[] argv) {
	JFrame f = new JFrame("multitool");
	f.addWindowListener(new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e) {
		    // Closing the window ends the JVM, including any tool still running.
		    System.exit(0);
		}
	    });
	
	DuoTool dt = new DuoTool();
	f.getContentPane().add(dt);
	f.pack();
	f.show();
    }
}
