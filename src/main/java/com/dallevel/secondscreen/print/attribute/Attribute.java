/*
 * Root interface that the document, job and request attribute interfaces extend, adding
 * Serializable to the two values every attribute reports.
 */
package com.dallevel.secondscreen.print.attribute;

import java.io.Serializable;

/**
 * A printing attribute. Its category is the class whose instances are its values, and its name is
 * the one the printing protocol uses.
 */
public interface Attribute extends Serializable {
    Class<? extends Attribute> getCategory();
    String getName();
}
