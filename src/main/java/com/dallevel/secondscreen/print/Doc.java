/*
 * Describes a printable document by its DocFlavor and DocAttributeSet, and exposes its data as an
 * Object, a text Reader or a byte InputStream, each of which may throw IOException.
 */
package com.dallevel.secondscreen.print;

import com.dallevel.secondscreen.print.attribute.DocAttributeSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public interface Doc {
    DocFlavor getDocFlavor();
    DocAttributeSet getAttributes();
    Object getPrintData() throws IOException;
    Reader getReaderForText() throws IOException;
    InputStream getStreamForBytes() throws IOException;
}
