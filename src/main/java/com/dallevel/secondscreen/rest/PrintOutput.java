/*
 * printClick shows message as a toast, or shows a failure note when the whole answer is null.
 */
package com.dallevel.secondscreen.rest;

/**
 * The print formatter's answer to a PrintJob, a message for the user.
 */
public class PrintOutput {
    public String message;
}
