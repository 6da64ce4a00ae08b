package com.dallevel.secondscreen.print.attribute;

/**
 * An attribute that describes a print job's status.
 */
public interface PrintJobAttribute extends Attribute {
}
