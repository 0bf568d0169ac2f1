/*
 * Wraps one scope id string; equality, hashing and toString come from that id alone.
 */
package ixlavik.esi

data class EsiAuthScope(val id: String)
