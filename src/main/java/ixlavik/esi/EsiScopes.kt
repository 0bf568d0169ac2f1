/*
 * Names the ESI authorization scope for reading a character's skills.
 */
package ixlavik.esi

object EsiScopes {
	val ReadSkills = EsiAuthScope("esi-skills.read_skills.v1")
}
