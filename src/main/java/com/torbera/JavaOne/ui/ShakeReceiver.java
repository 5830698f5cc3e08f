/*
 * Callback that ShakeListener invokes, without arguments, on each registered shake.
 */
package com.torbera.JavaOne.ui;

public interface ShakeReceiver {

  public void onShake ();
}
