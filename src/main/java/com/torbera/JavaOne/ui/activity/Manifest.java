/*
 * Exposes the full C2D_MESSAGE permission name as a string constant for code that needs it.
 */
package com.torbera.JavaOne.ui.activity;

/** Accesses manifest constants */
public final class Manifest
{
   public static final class permission
   {
      public static final String C2D_MESSAGE = "com.torbera.JavaOne.ui.activity.permission.C2D_MESSAGE";
   }
}
