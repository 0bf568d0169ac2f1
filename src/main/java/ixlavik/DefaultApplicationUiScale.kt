package ixlavik

import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

/**
 * The application scale factor to use by default, chosen based on the usable size (without the screen insets)
 * of the default screen.
 */
@Suppress("WeakerAccess")
val DefaultApplicationUiScale: Float = run {
    // Without a screen (tests, or a machine with no display) there is nothing to fit
    if (GraphicsEnvironment.isHeadless()) return@run 1.0f
    val gfxConfig = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .defaultScreenDevice
        .defaultConfiguration
    val screenSize = gfxConfig.bounds
    val screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gfxConfig)
    // The usable size is the screen bounds minus the insets. For example, a 1920x1080 screen with
    // a 40-pixel inset at the bottom leaves 1920x1040, which fits the reference size, so the scale
    // stays 1.0.
    val usableScreenSize = Dimension(
        screenSize.width - screenInsets.left - screenInsets.right,
        screenSize.height - screenInsets.top - screenInsets.bottom
    )

    val referenceWidth = 1480f
    val referenceHeight = 914.7095179233621
    // Fall back to a 0.75 scale when the usable area (screen bounds minus insets) is smaller than
    // the reference size in either dimension; otherwise keep 1.0. For example, a 1440x900 usable
    // area is narrower than 1480, so the scale is 0.75.
    if (referenceWidth > usableScreenSize.width || referenceHeight > usableScreenSize.height) {
        0.75f
    } else {
        1.0f
    }
}
