/*
 * Bound mutable property reference to StoredSettings.colorThemeStyle; each access casts the
 * receiver, and set fails on a null or non-ColorThemeStyle value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ColorThemeStyleProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredSettings::class.java, "colorThemeStyle", "getColorThemeStyle()Ltheorycrafter/ColorThemeStyle;", 0) {
  public override fun get(): Any? = (receiver as StoredSettings).colorThemeStyle

  public override fun set(`value`: Any?) {
    (receiver as StoredSettings).colorThemeStyle = value as ColorThemeStyle
  }
}
