/*
 * Bound mutable property reference to StoredSettings.defaultSkillSetId, casting the receiver on
 * each call.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DefaultSkillSetIdProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredSettings::class.java, "defaultSkillSetId", "getDefaultSkillSetId()I", 0) {
  public override fun get(): Any? = (receiver as StoredSettings).defaultSkillSetId

  /**
   * Any Number is accepted; toInt truncates, so 3.7 stores 3.
   */
  public override fun set(`value`: Any?) {
    (receiver as StoredSettings).defaultSkillSetId = (value as Number).toInt()
  }
}
