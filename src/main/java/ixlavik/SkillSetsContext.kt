package ixlavik

import ixlavik.esi.EveSsoTokens
import ixlavik.fitting.SkillSet

val SkillSetHandle.isBuiltInSkillSet: Boolean
    get() {
        return this is BuiltInSkillSetHandle
    }

val SkillSetHandle.isCharacterSkillSet: Boolean
    get() {
        return (this as? UserSkillSetHandle)?.requireStoredSkillSet()?.ssoTokens != null
    }

/**
 * Casts and !! throw for built-in handles and for skill sets without tokens.
 */
val SkillSetHandle.ssoTokens: EveSsoTokens
    get() {
        return (this as UserSkillSetHandle).requireStoredSkillSet().ssoTokens!!
    }

/**
 * Throws for built-in handles or when no update time is stored.
 */
val SkillSetHandle.lastUpdateTimeUtcMillis: Long
    get() {
        return (this as UserSkillSetHandle).requireStoredSkillSet().lastUpdateTimeUtcMillis!!
    }

/**
 * Member properties win over extensions, so each branch reads the subtype's own engineSkillSet
 * without recursing.
 */
private var SkillSetHandle.engineSkillSet: SkillSet
    get() {
        return when (this) {
            is UserSkillSetHandle -> engineSkillSet
            is BuiltInSkillSetHandle -> engineSkillSet
        }
    }
    set(value) {
        when (this) {
            is UserSkillSetHandle -> engineSkillSet = value
            is BuiltInSkillSetHandle -> engineSkillSet = value
        }
    }

private const val UNKNOWN_SKILL_LEVEL = 0
