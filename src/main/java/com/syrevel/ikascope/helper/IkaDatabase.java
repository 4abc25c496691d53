/*
 * Holds two constants: the database name and its version number.
 */
package com.syrevel.ikascope.helper;

public class IkaDatabase {

    public static final String NAME = "IkaDatabase";

    public static final int VERSION = 3;
}
