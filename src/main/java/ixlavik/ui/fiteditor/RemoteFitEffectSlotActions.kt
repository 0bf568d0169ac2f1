/*
 * Holds a remote fit effect slot's clear and enabled-toggle callbacks.
 */
package ixlavik.ui.fiteditor

class RemoteFitEffectSlotActions(
    val clear: () -> Unit,
    val toggleEnabled: () -> Unit,
)
