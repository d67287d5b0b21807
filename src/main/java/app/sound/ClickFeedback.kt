package app.sound

import android.media.AudioManager
import android.media.ToneGenerator

/** Tap feedback played before a control's click handler runs. */
interface ClickFeedback {
    fun playClick()

    // The names some callers use for the same tap sound.
    fun feedback() = playClick()
    fun perform() = playClick()
    fun click() = playClick()
}

/** The default tap sound: a short system beep. */
object DefaultSoundPlayerImpl : ClickFeedback {
    private val tone by lazy { ToneGenerator(AudioManager.STREAM_SYSTEM, 40) }

    override fun playClick() {
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 30)
    }
}
