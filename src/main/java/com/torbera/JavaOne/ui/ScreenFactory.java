/*
 * Declares an empty public class with no fields or methods.
 */
package com.torbera.JavaOne.ui;

public class ScreenFactory {

}
