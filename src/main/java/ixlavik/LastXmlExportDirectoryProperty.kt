/*
 * Bound mutable property reference to StoredSettings.lastXmlExportDirectory; set casts to a
 * nullable File, so null is stored as is, while any non-File value fails the cast.
 */
package ixlavik

import java.io.File

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastXmlExportDirectoryProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredSettings::class.java, "lastXmlExportDirectory", "getLastXmlExportDirectory()Ljava/io/File;", 0) {
  public override fun get(): Any? = (receiver as StoredSettings).lastXmlExportDirectory

  public override fun set(`value`: Any?) {
    (receiver as StoredSettings).lastXmlExportDirectory = value as File?
  }
}
