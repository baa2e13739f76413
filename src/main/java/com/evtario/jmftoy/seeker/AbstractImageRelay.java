package com.evtario.jmftoy.seeker;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.ArrayList;
import java.util.List;

/**
 * Relays pixels to every registered ImageConsumer. Subclasses push frames through the protected
 * notifier methods below.
 */
public abstract class AbstractImageRelay implements ImageProducer {
    
    /**
     * Guarded by its own monitor, which every access locks. addConsumer keeps each consumer in it
     * at most once.
     */
    protected List<ImageConsumer> consumers = new ArrayList();
    
    /**
     * Registers a new consumer for this image producer.
     *
     * @param ic  A reference to the new consumer.
     */
    public void addConsumer(ImageConsumer ic) {
        synchronized(consumers) {
            if (! consumers.contains(ic))
                consumers.add(ic);
        }
    }
        
    /**
     * Gets the producing status of a particular consumer.
     *
     * @param ic  A reference to the consumer in question.
     */
    public synchronized boolean isConsumer(ImageConsumer ic) {
        synchronized(consumers) {
            return consumers.contains(ic);
        }
    }
    
    /**
     * Stops production for a particular consumer.
     *
     * @param ic  A reference to the consumer that is to be unregistered.
     */
    public synchronized void removeConsumer(ImageConsumer ic) {
        synchronized(consumers) {
            consumers.remove(ic);
        }
    }
    
    /**
     * Adds a consumer to the set of consumers for this image producer.
     *
     * @param ic  The consumer in question.
     */
    public void startProduction(ImageConsumer ic) {
        // Production is push-based, so registering is all this does. The consumer gets pixels from
        // the next frame a subclass sends.
        addConsumer(ic);
    }
    
    /**
     * Adds a consumer to the set of consumers for this image producer.
     */
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        // Nothing is resent here; the consumer only sees frames sent after it is registered.
        addConsumer(ic);
    }
    
    
    
    
    protected synchronized void setColorModel(ColorModel model) {
        List<ImageConsumer> copy;
        synchronized(consumers) {
            // Snapshot the list under its lock. Callbacks then run without holding that lock, and
            // a consumer can add or remove itself from inside a callback without breaking the
            // loop.
            copy = new ArrayList(consumers);
        }
        for (ImageConsumer imageConsumer : copy) {
            imageConsumer.setColorModel(model);
        }
    }
    
    protected synchronized void setDimensions(int width, int height) {
        List<ImageConsumer> copy;
        synchronized(consumers) {
            copy = new ArrayList(consumers);
        }
        for (ImageConsumer imageConsumer : copy) {
            imageConsumer.setDimensions(width, height);
        }
    }
    
    protected synchronized void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
        List<ImageConsumer> copy;
        synchronized(consumers) {
            copy = new ArrayList(consumers);
        }
        for (ImageConsumer imageConsumer : copy) {
            imageConsumer.setPixels(x, y, w, h, model, pixels, off, scansize);
        }
    }
    
    /**
     * This locks only the list, not the relay itself as the other notifiers do.
     */
    protected void imageComplete(int status) {
        List<ImageConsumer> copy;
        synchronized(consumers) {
            copy = new ArrayList(consumers);
        }
        for (ImageConsumer imageConsumer : copy) {
            imageConsumer.imageComplete(status);
        }
    }
}
