package ixlavik.ui.tournaments

// Column indices in the grid
internal object GridCols {
  const val STATE_ICON = 0
  /**
   * Each index builds on the previous one, so reordering columns only means reordering these
   * lines.
   */
  const val SHIP_ICON = STATE_ICON + 1
  const val SHIP = SHIP_ICON + 1
  const val COST = SHIP + 1
  const val FIT = COST + 1
  const val EHP = FIT + 1
  const val ACTIVE_TANK = EHP + 1
  const val DPS = ACTIVE_TANK + 1

  const val COUNT =
    DPS + 1 // not a column, but set to last + 1 (the number of columns)
}
