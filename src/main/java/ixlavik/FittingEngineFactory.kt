package ixlavik

import eve.data.EveData
import ixlavik.fitting.FittingEngine

/** Creates the fitting engine over the game data. */
fun createFittingEngine(eveData: EveData): FittingEngine = FittingEngine(eveData)
