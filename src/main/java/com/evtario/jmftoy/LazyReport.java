/*
 * Shows a single button and, on press, swaps it for a scrolling text area and runs a Generator on
 * a daemon thread that writes into that area. actionPerformed creates text before starting the
 * thread, since run writes through the text area's conduit. main demonstrates it with a generator
 * that prints a counter once a second.
 */
package com.evtario.jmftoy;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * <P>The idea of this is that the stream analysis that was always too slow
 * for normal tree builds can be run in a separate thread only if the
 * user explicitly wants to do it.</P>
 *
 */

public
class LazyReport extends JPanel implements Runnable, ActionListener {
    private
    Generator generator;
    private JTextAreaWritable text;
    public LazyReport( Generator generator, String buttonLabel ) {
        this.generator = generator;
        setLayout( new FlowLayout() );
        JButton goTime = new JButton( buttonLabel );
        this.add( goTime );
        goTime.addActionListener( this );
    }

    public
    void run() {
        try {
            // Any exception from the generator is printed and the thread ends.
            generator.go( new PrintWriter( text.getConduit() ) );
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    public
    void actionPerformed( ActionEvent e ) {
        // Removing the button means the report can be started only once per panel.
        removeAll();
        setLayout( new BorderLayout() );
        text = new JTextAreaWritable();
        this.add( new JScrollPane( text ) );
        validate();
        Thread t = new Thread( this, "lazy report" );
        // A daemon thread does not keep the JVM alive, so an endless generator such as the demo's
        // does not block exit.
        t.setDaemon( true );
        t.start();
    }

    public static
    void main( String[] argv ) {
        JFrame f = new JFrame( "test lazy report" );
        LazyReport x = new LazyReport(
            new LazyReport.Generator() {
                public void go( PrintWriter ps ) throws Exception {
                    for( int i=0; true; ++i ) {
                        ps.println( i );
                        Thread.sleep( 1000 );
                    }
                }
            },
            "analyze PCR to compute transport rate"
        );
        f.getContentPane().add( x );
        f.pack();
        f.show();
    }

    public static
    interface Generator {
        public void go( PrintWriter ps ) throws Exception;
    }
}
