/*
 * Holds one feature entry of an onboarding page as four strings, with value equality and hashing
 * over all of them, so lists of entries compare by content.
 */
package app.model

class OnboardingFeature(
    val key: String,
    val icon: String,
    val title: String,
    val note: String,
) {
    override fun equals(other: Any?): Boolean =
        when {
            this === other -> true
            other !is OnboardingFeature -> false
            key != other.key -> false
            icon != other.icon -> false
            title != other.title -> false
            note != other.note -> false
            else -> true
        }

    /**
     * Combines key, icon, title and note in that order with multiplier 31, consistent with equals.
     */
    override fun hashCode(): Int = ((key.hashCode() * 31 + icon.hashCode()) * 31 + title.hashCode()) * 31 + note.hashCode()

    override fun toString(): String = "OnboardingFeature(key=$key, icon=$icon, title=$title, note=$note)"
}
