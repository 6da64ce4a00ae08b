package com.dallevel.secondscreen.print.attribute;

/**
 * An attribute that describes a document.
 */
public interface DocAttribute extends Attribute {
}
