/*
 * Holds the content of one onboarding step. title and route are string lists and features is a
 * list of OnboardingFeature, so page equality relies on list equality and on OnboardingFeature's
 * own equals.
 */
package app.model

/**
 * 新手引导的一页。
 */
class OnboardingPage(
    val step: String,
    val title: List<String>,
    val description: String,
    val route: List<String>,
    val features: List<OnboardingFeature>,
    val chips: List<String>,
    val rule: String,
) {
    /**
     * All seven fields take part, so two pages that differ only in chips or rule are not equal.
     */
    override fun equals(other: Any?): Boolean =
        when {
            this === other -> true
            other !is OnboardingPage -> false
            step != other.step -> false
            title != other.title -> false
            description != other.description -> false
            route != other.route -> false
            features != other.features -> false
            chips != other.chips -> false
            rule != other.rule -> false
            else -> true
        }

    /**
     * Folds the seven fields in declaration order with multiplier 31, keeping equal pages at equal
     * hashes.
     */
    override fun hashCode(): Int =
        (
            (
                (
                    ((step.hashCode() * 31 + title.hashCode()) * 31 + description.hashCode()) * 31 +
                        route.hashCode()
                ) * 31 + features.hashCode()
            ) * 31 + chips.hashCode()
        ) *
            31 +
            rule.hashCode()

    override fun toString(): String =
        "OnboardingPage(step=$step, title=$title, description=$description, route=$route, " +
            "features=$features, chips=$chips, rule=$rule)"
}
