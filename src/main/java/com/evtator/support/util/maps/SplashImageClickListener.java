/*
 * Callback interface with one method that takes no arguments and returns nothing.
 */
package com.evtator.support.util.maps;

public interface SplashImageClickListener {
  void splashImageClicked();
}
