/*
 * Builds a cross fade from a target's current drawable to the drawable carried by a request. The
 * Factory decides this for each request. A ProfileEditState request that was not served from the
 * memory cache gets a FadeTransition. Every other request gets whatever Transition.Factory.NONE
 * creates. applyTransition then packs both drawables, the scale, the duration and two flags into
 * TransitionArgs and hands them to the target.
 */
package transition

import i.DataSource
import k.TransitionArgs
import r.AdType
import r.ProfileEditState
import r.Session

/**
 * A [Transition] that cross fades from the [Target]'s current drawable to the drawable of the [AdType].
 */
class FadeTransition(
    val target: Target,
    val request: AdType,
    val durationMillis: Int,
    val animated: Boolean,
) : Transition {

    /**
     * A duration of zero or less fails construction with IllegalArgumentException, the same check
     * the Factory makes.
     */
    init {
        require(durationMillis > 0) { "durationMillis must be > 0." }
    }

    override fun applyTransition() {
        // The fifth argument is false only for a ProfileEditState whose placeholder is cached, so
        // a Session request always passes true.
        val transitionArgs = TransitionArgs(
            target.drawable,
            request.drawable,
            request.request.scale,
            durationMillis,
            request !is ProfileEditState || !request.isPlaceholderCached,
            animated,
        )
        // The when has no else, so an AdType that is neither type reaches no target callback.
        when (request) {
            is ProfileEditState -> target.onSuccess(transitionArgs)
            is Session -> target.onError(transitionArgs)
        }
    }

    class Factory(
        private val durationMillis: Int = 100,
        private val animated: Boolean = false,
    ) : Transition.Factory {

        init {
            require(durationMillis > 0) { "durationMillis must be > 0." }
        }

        override fun createTransition(target: Target, request: AdType): Transition {
            // Skip crossfading if the request isn't a success request or the result is already in the memory cache.
            if (request !is ProfileEditState || request.dataSource == DataSource.MEMORY_CACHE) {
                return Transition.Factory.NONE.createTransition(target, request)
            }

            return FadeTransition(target, request, durationMillis, animated)
        }

        /**
         * Two factories are equal when their duration and animated flag match, in step with
         * hashCode below.
         */
        override fun equals(other: Any?) = this === other ||
                other is Factory &&
                durationMillis == other.durationMillis &&
                animated == other.animated

        override fun hashCode(): Int {
            // For example, the defaults 100 and false give 31 * 100 + 1237 = 4337.
            var result = durationMillis
            result = 31 * result + animated.hashCode()
            return result
        }
    }
}
