package com.evtario.jmftoy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
Display a button, computation result appears in place of the button 
when the button is pushed.
*/
public abstract class DelayedComputation extends JPanel
{
    public DelayedComputation(String buttonLabel)
    {
	JButton fire = new JButton(buttonLabel);
	fire.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e)
                {
		    // This runs on the Swing event thread, so the window stays unresponsive until
		    // computeResult returns.
		    Component newComponent = computeResult();
		    removeAll();
		    setLayout(new BorderLayout());
		    add(newComponent);
		    // Re-laying out the panel makes the result take the button's place on screen.
		    invalidate();
		    validate();
		}
	    });
	add(fire);
    }

    public abstract Component computeResult();
}
