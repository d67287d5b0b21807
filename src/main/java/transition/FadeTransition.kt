package transition

import coil.decode.DataSource
import coil.drawable.CrossfadeDrawable
import coil.request.ErrorResult
import coil.request.ImageResult
import coil.request.SuccessResult
import coil.transition.Transition
import coil.transition.TransitionTarget

/**
 * A [Transition] that cross fades from the [TransitionTarget]'s current drawable to the drawable of the [ImageResult].
 */
class FadeTransition(
    val target: TransitionTarget,
    val request: ImageResult,
    val durationMillis: Int,
    val animated: Boolean,
) : Transition {

    init {
        // A zero or negative duration throws IllegalArgumentException here.
        require(durationMillis > 0) { "durationMillis must be > 0." }
    }

    override fun transition() {
        // The fifth argument is false only for a SuccessResult whose placeholder is cached.
        val transitionArgs = CrossfadeDrawable(
            target.drawable,
            request.drawable,
            request.request.scale,
            durationMillis,
            request !is SuccessResult || !request.isPlaceholderCached,
            animated,
        )
        // Other ImageResult subtypes match no branch, so nothing is called.
        when (request) {
            is SuccessResult -> target.onSuccess(transitionArgs)
            is ErrorResult -> target.onError(transitionArgs)
        }
    }

    class Factory(
        private val durationMillis: Int = 100,
        private val animated: Boolean = false,
    ) : Transition.Factory {

        /**
         * Checked again so a bad duration fails when the factory is built.
         */
        init {
            require(durationMillis > 0) { "durationMillis must be > 0." }
        }

        override fun create(target: TransitionTarget, request: ImageResult): Transition {
            // Skip crossfading if the request isn't a success request or the result is already in the memory cache.
            if (request !is SuccessResult || request.dataSource == DataSource.MEMORY_CACHE) {
                return Transition.Factory.NONE.create(target, request)
            }

            return FadeTransition(target, request, durationMillis, animated)
        }

        /**
         * Factories with the same settings compare equal; hashCode uses the same two fields.
         */
        override fun equals(other: Any?) = this === other ||
                other is Factory &&
                durationMillis == other.durationMillis &&
                animated == other.animated

        override fun hashCode(): Int {
            // With the defaults, 31 * 100 + false.hashCode() (1237) gives 4337.
            var result = durationMillis
            result = 31 * result + animated.hashCode()
            return result
        }
    }
}
