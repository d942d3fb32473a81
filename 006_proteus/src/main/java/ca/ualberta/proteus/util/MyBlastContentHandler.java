/*
 * Declares an empty public class with no fields or methods.
 */
package ca.ualberta.proteus.util;

public class MyBlastContentHandler {
}
