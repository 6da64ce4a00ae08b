package com.dallevel.secondscreen.print.attribute;

/**
 * The attributes of one Doc.
 */
public interface DocAttributeSet {
}
