package app.sound

import android.media.AudioManager
import android.media.ToneGenerator
import app.bootstrap.ActivityTracker
import com.ad.app.AdApp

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
        // Silent while the 点击音效 setting (click_sound, on by default) is off.
        if ((ActivityTracker.current?.application as? AdApp)?.container?.session?.clickSound() == false) return
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 30)
    }
}
