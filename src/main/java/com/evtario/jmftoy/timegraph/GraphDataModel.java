package com.evtario.jmftoy.timegraph;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.EventListener;

/**
 * Generic interface to models for a graph, where the abscissa and ordinate types
 * are the same as for the Graph and the graph essentially delegates operations for
 * data retrieval to the model it aims to graph.<br/>
 * 
 * It is incumbent on the model implementing the interface to permit
 * a data listener to register with it, and that data listeners are fired
 * with events whenever it is reasonable to expect that the caller might
 * want to redraw the data.<br/>
 * 
 * The render methods in this interface contain the word "sequential" or "nonsequential"
 * in their names. These words refer to whether successive render calls on the same
 * Graphics2D object travel in a generally consistent direction, or are unpredictably
 * random points from call to call. The interface separates out the two cases so that
 * additional Graphics2D operations can be made in the case where it's safe
 * to do so (i.e. when we know successive points are contiguous).
 * 
 * @param <XT> the add/get/render data type for abscissa.
 * @param <YT> the also add/get/render data type for ordinate.
 */
public interface GraphDataModel<XT, YT> {
	
	/**
	 * Receives the events dispatched by a GraphDataModel.
	 */
	public interface Listener<XT,YT> extends EventListener {
		/**
		 * Called whenever a range of points has been inserted; e.g. on addDatum().
		 * Whenever in doubt, the model should just include all the points
		 * in the range that may need to be displayed.
		 * @param model
		 * @param fromIndex
		 * @param toIndex
		 */
		public void pointsWereInserted(GraphDataModel<XT,YT> model, int fromIndex, int toIndex);
		
		/**
		 * Called whenever points <em>previously inserted</em> are replaced, i.e.
		 * whenever data changed but the number of elements stayed the same.
		 * Ideally the model will indicate exactly which old data were
		 * changed by its actions.
		 * @param model the model in which data were changed
		 * @param fromIndex inclusive for the number of nodes you care about which may have changed
		 * @param toIndex exclusive for the number of nodes you care about which may have changed; 
		 */
		public void pointsWereChanged(GraphDataModel<XT,YT> model, int fromIndex, int toIndex);
		
		/**
		 * Called when any change has occurred to the data model which 
		 * may have affected the bounds of what's currently in view, 
		 * though maybe it hasn't.
		 * @param model
		 */
		public void modelChanged(GraphDataModel<XT, YT> model);
	}

	
	/**
	 * 
	 * @return the number of data samples in the model. Whenever thread sequencing
	 * 		   comes up, remember that when the method returns, this number
	 * 		   is only authoritative for the moment.
	 */
	public int count();


	/**
	 * The implementation should provide that this method remembers the listener
	 * passed to it, and thereafter provides for dispatching data events initiated
	 * by the model to the listener. It is incumbent on the caller to
	 * call removeDataListener when it no longer wants to receive events, as
	 * the model continues to reference listeners added until
	 * told to stop.
	 * @param listener
	 */
	public void addDataListener(Listener<XT, YT> listener);
	
	/**
	 * Removes the listener from this model, even if it hasn't ever been added 
	 * (in which case the call returns without error). Note that since
	 * the model holds a strong reference to the
	 * Listener object, not calling it risks a memory leak.
	 * @param listener
	 */
	public void removeDataListener(Listener<XT, YT> listener);

	/**
	 * Renders the nth datum, assuming successive calls on this model for this
	 * graphics context get neighbouring data. The safest use of this method is
	 * to paint the whole graph from left to right.
	 * @param g the graphics context to draw the nth element of interest into drawRect
	 * @param drawRect the rectangle representing where this datum should be drawn
	 * @param n the window-relative index of this datum
	 */
	public void renderSequential(Graphics2D g, Rectangle drawRect, int n);
	
	/**
	 * Renders the nth datum without assuming Graphics2D
	 * state is carried over from the previous call.
	 * @param g the graphics context to draw the nth element of interest into drawRect
	 * @param drawRect the rectangle representing where this datum should be drawn
	 * @param n the window-relative index of this datum
	 */
	public void renderNonsequential(Graphics2D g, Rectangle drawRect, int n);
	
	/**
	 * Prepares the model for rendering into the given graphics context
	 * with the given window.
	 * @param g
	 * @param w
	 */
	public void prepare(Graphics2D g, GenericGraph.Window<XT, YT> w);

	/**
	 * The caller promises not to change the returned object.
	 * @return the minimum X data value among the data in the model
	 */
	public XT getMinimumXDatum();

	/**
	 * The caller promises not to change the returned object.
	 * @return the maximum X data value among the data in the model
	 */
	public XT getMaximumXDatum();
	
	/**
	 * The caller promises not to change the returned object.
	 * @return the minimum Y data value among the data in the model
	 */
	public YT getMinimumYDatum();
	
	/**
	 * The caller promises not to change the returned object.
	 * @return the maximum Y data value among the data in the model
	 */
	public YT getMaximumYDatum();

}
