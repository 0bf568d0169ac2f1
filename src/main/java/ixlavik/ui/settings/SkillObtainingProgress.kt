/*
 * Holds one skill-obtaining status line: styled text, an error flag and optional long error
 * details. Factories build plain messages, which never carry details, or errors from plain text.
 */
package ixlavik.ui.settings

import androidx.compose.ui.text.AnnotatedString

internal class SkillObtainingProgress(
    val message: AnnotatedString,
    val isError: Boolean,
    val longErrorMessage: String?,
) {
    companion object {
        fun message(message: String) =
            SkillObtainingProgress(AnnotatedString(message), isError = false, longErrorMessage = null)

        fun message(message: AnnotatedString) =
            SkillObtainingProgress(message, isError = false, longErrorMessage = null)

        fun error(message: String, details: String?) =
            SkillObtainingProgress(AnnotatedString(message), isError = true, details)
    }
}
