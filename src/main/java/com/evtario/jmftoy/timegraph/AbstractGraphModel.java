/*
 * Keeps a graph model's data listeners in a Swing EventListenerList and tells them about
 * whole-model changes or about inserted or changed point ranges. Each fire method passes this
 * model, and the range it was given, to every listener registered under Listener.class.
 */
package com.evtario.jmftoy.timegraph;

import javax.swing.event.EventListenerList;

public abstract class AbstractGraphModel<XT,YT> implements GraphDataModel<XT,YT>
{
    protected EventListenerList
        listenerList = new EventListenerList();
    
    public void removeDataListener(Listener<XT,YT> x)
    {
        listenerList.remove(Listener.class, x);
    }
    
    public void addDataListener(Listener<XT,YT> x)
    {
        listenerList.add(Listener.class, x);
    }
    
    public void fireModelChanged()
    {
        for (Listener<XT,YT>
                x  :  listenerList.getListeners(Listener.class))
        {
            // Each call is wrapped so that an exception from one listener is printed and the rest
            // are still notified; getListeners returns an array snapshot, so a listener added or
            // removed during a notification only takes part from the next one.
            try
            {
                x.modelChanged(this);
            }
            catch (Exception er)
            {
                er.printStackTrace();
            }
        }
    }
    
    public void firePointsWereInserted(int startIdx, int afterLast)
    {
        for (Listener<XT,YT>
                x : listenerList.getListeners(Listener.class))
        {
            try
            {
                x.pointsWereInserted(this, startIdx, afterLast);
            }
            catch (Exception er)
            {
                er.printStackTrace();
            }
        }
    }
    
    public void firePointsWereChanged(int startIdx, int afterLast)
    {
        for (Listener<XT,YT>
                x : listenerList.getListeners(Listener.class))
        {
            try
            {
                x.pointsWereChanged(this, startIdx, afterLast);
            }
            catch (Exception er)
            {
                er.printStackTrace();
            }
        }
    }
}
