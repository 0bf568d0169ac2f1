/*
 * Holds a private file-level reference to the offline member of UtilityCounts.
 */
package ixlavik.ui.tournaments

private val utilitiesSummaryOfflineRef = UtilityCounts::offline
