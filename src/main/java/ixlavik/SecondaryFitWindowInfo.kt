package ixlavik

import kotlinx.coroutines.Job

/**
 * Holds the job listening for deletion, alongside the window's settings.
 */
private class SecondaryFitWindowInfo(
    val deletionListener: Job,
    windowSettings: IxlavikSettings.FitWindowSettings
): IxlavikWindowWithSettingsInfo<IxlavikSettings.FitWindowSettings>(windowSettings)
