/*
 * A plain checked exception that adds nothing to Exception beyond its serial version.
 */
package com.dallevel.secondscreen.print;

/**
 * Thrown when a print job fails or cannot be cancelled.
 */
public class PrintException extends Exception {

    private static final long serialVersionUID = 1L;
}
