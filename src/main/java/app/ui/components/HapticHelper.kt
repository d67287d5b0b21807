package app.ui.components

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Haptic feedback wrapper with Android SDK version compatibility.
 *
 * Provides consistent haptic feedback across different Android versions.
 */
class HapticHelper(private val view: View) {

	/**
	 * Performs confirm feedback (context click before API 30).
	 */
	fun performTickHaptic() {
		performHaptic(
			newerConstant = HapticFeedbackConstants.CONFIRM,
			olderConstant = HapticFeedbackConstants.CONTEXT_CLICK
		)
	}

	/**
	 * Performs reject feedback (clock tick before API 30).
	 */
	fun performLongPressHaptic() {
		performHaptic(
			newerConstant = HapticFeedbackConstants.REJECT,
			olderConstant = HapticFeedbackConstants.CLOCK_TICK
		)
	}

	/**
	 * Uses [newerConstant] on API 30 and above, [olderConstant] otherwise.
	 */
	fun performHaptic(newerConstant: Int, olderConstant: Int) {
		// CONFIRM and REJECT exist only from API 30, so older devices get the fallback constant.
		// The returned Boolean is ignored, so feedback that isn't performed stays silent.
		view.performHapticFeedback(
			if (Build.VERSION.SDK_INT >= 30) newerConstant
			else olderConstant
		)
	}
}
