package com.dallevel.secondscreen.print;

/**
 * The data format of a Doc's print data.
 */
public class DocFlavor {
}
