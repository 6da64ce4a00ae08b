package com.dallevel.secondscreen.print.attribute;

/**
 * An attribute that describes a print request.
 */
public interface PrintRequestAttribute extends Attribute {
}
