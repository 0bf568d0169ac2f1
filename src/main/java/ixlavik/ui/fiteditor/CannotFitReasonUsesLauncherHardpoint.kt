package ixlavik.ui.fiteditor

import eve.data.types.ModuleType

import kotlin.reflect.KProperty1

/** Whether a module type takes up a launcher hardpoint; used when checking whether it can be fitted. */
internal val usesLauncherHardpointProperty: KProperty1<ModuleType, Boolean> = ModuleType::usesLauncherHardpoint
