/*
 * An event whose source is any object and which carries nothing beyond what PrintEvent holds.
 */
package com.dallevel.secondscreen.print.event;

/**
 * Tells a PrintServiceAttributeListener that a print service's attributes changed.
 */
public class PrintServiceAttributeEvent extends PrintEvent {

    private static final long serialVersionUID = 1L;

    public PrintServiceAttributeEvent(Object source) {
        super(source);
    }
}
