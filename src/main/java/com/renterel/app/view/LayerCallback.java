/*
 * Declares an empty interface with no methods to implement.
 */
package com.renterel.app.view;

public interface LayerCallback {
}
