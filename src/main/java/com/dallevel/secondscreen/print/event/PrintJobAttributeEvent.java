/*
 * An event whose source is the DocPrintJob whose attributes changed; it adds no data of its own to
 * PrintEvent.
 */
package com.dallevel.secondscreen.print.event;

import com.dallevel.secondscreen.print.DocPrintJob;

/**
 * Tells a PrintJobAttributeListener that a print job's attributes changed.
 */
public class PrintJobAttributeEvent extends PrintEvent {

    private static final long serialVersionUID = 1L;

    public PrintJobAttributeEvent(DocPrintJob source) {
        super(source);
    }
}
