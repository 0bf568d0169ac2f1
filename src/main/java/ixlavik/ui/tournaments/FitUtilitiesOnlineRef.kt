/*
 * Holds a private file-level reference to the online member of UtilityCounts.
 */
package ixlavik.ui.tournaments

private val fitUtilitiesOnlineRef = UtilityCounts::online
