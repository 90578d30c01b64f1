/*
 * Speaks text with the phone's TextToSpeech engine and blocks the calling (worker) thread until it
 * has been spoken, so the next action starts after the speech. Returns null when spoken, or a
 * short reason.
 */
package dev.lanneren

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object Speaker {
    private const val INIT_TIMEOUT_SEC = 10L

    fun speak(ctx: Context, text: String): String? {
        if (text.isBlank()) return "Nothing to say"
        val ready = CountDownLatch(1)
        val done = CountDownLatch(1)
        var initStatus = TextToSpeech.ERROR
        var error: String? = null
        // The engine calls back on the main thread, which stays free while this thread waits.
        val tts = Runner.onMain {
            TextToSpeech(ctx.applicationContext) { status -> initStatus = status; ready.countDown() }
        }
        try {
            if (!ready.await(INIT_TIMEOUT_SEC, TimeUnit.SECONDS)) return "The text-to-speech engine didn't start"
            if (initStatus != TextToSpeech.SUCCESS) return "No text-to-speech engine is available"
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) { done.countDown() }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) { error = "The text couldn't be spoken"; done.countDown() }
                override fun onError(utteranceId: String?, errorCode: Int) {
                    error = "The text couldn't be spoken (error $errorCode)"; done.countDown()
                }
            })
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "lanneren") != TextToSpeech.SUCCESS)
                return "The text couldn't be spoken"
            // About a second per ten characters, and never less than half a minute.
            if (!done.await(30L + text.length / 10, TimeUnit.SECONDS)) return "Speaking took too long"
            return error
        } finally {
            tts.shutdown()
        }
    }
}
