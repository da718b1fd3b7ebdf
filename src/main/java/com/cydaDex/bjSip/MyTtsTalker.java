package com.cydaDex.bjSip;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speaks words through Android's TextToSpeech.
 */
public class MyTtsTalker {
    private final TextToSpeech tts;

    public MyTtsTalker(Context context) {
        tts = new TextToSpeech(context, null);
    }

    /** Adds the word to the queue when queue is true, otherwise flushes the queue first. */
    public void speak(String word, boolean queue) {
        tts.speak(word, queue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, word);
    }
}
