package com.dallevel.secondscreen.print;

/**
 * A print job for one Doc.
 */
public interface DocPrintJob {
}
