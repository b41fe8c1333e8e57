/*
 * Stand-in for com.mapsaurus.paneslayout.FragmentLauncher, an outside library that no registry
 * serves. Small replacement written from this app's calls only.
 */
package com.mapsaurus.paneslayout;

/**
 * An activity that can show fragments; the app checks for it before casting to PanesActivity.
 */
public interface FragmentLauncher {
}
