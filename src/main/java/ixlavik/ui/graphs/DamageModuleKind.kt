/*
 * Enumerates kinds of damage-dealing module, plus an UNKNOWN value.
 */
package ixlavik.ui.graphs

internal enum class DamageModuleKind{
    TURRET,
    MISSILE_LAUNCHER,
    BOMB_LAUNCHER,
    VORTON_PROJECTOR,
    SMARTBOMB,
    UNKNOWN
}
