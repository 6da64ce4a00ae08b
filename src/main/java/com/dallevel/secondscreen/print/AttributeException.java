/*
 * Declares getters for unsupported attribute classes and unsupported Attribute values.
 */
package com.dallevel.secondscreen.print;

import com.dallevel.secondscreen.print.attribute.Attribute;

public interface AttributeException {
    Class[] getUnsupportedAttributes();
    Attribute[] getUnsupportedValues();
}
