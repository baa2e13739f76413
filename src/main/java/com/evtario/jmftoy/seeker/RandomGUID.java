/*
 * Wraps a java.util.UUID that is drawn randomly once, when the object is created; toString gives
 * the UUID's usual hyphenated hexadecimal form.
 */
package com.evtario.jmftoy.seeker;

import java.util.UUID;

/**
 * A fresh random GUID, drawn once at construction. Its string form has no commas, so it can be
 * stored in a comma-separated edit list.
 */
public class RandomGUID {
    private final UUID uuid = UUID.randomUUID();

    public String toString() {
        return uuid.toString();
    }
}
