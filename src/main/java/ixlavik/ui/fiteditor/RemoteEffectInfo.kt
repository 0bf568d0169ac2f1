/*
 * Records an effect's source fit and enabled flag for later recreation.
 */
package ixlavik.ui.fiteditor

import ixlavik.fits.FitHandle

class RemoteEffectInfo(
    val fitHandle: FitHandle,
    val isEnabled: Boolean,
)
