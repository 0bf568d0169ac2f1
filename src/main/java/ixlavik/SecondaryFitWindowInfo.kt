/*
 * Pairs a secondary fit window's settings with the Job held as its deletionListener.
 */
package ixlavik

import kotlinx.coroutines.Job

internal class SecondaryFitWindowInfo(
    val deletionListener: Job,
    windowSettings: IxlavikSettings.FitWindowSettings
): IxlavikWindowWithSettingsInfo<IxlavikSettings.FitWindowSettings>(windowSettings)
