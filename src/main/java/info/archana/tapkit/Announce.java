package info.archana.tapkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

/** Speaks names aloud with one TextToSpeech engine for the app, made on the main thread. */
final class Announce {

    static TextToSpeech tts;
    private static boolean ready;
    /** What was said before the engine was ready, spoken once it is. */
    private static final List<String> waiting = new ArrayList<>();

    private Announce() { }

    static void say(Context c, String text) {
        if (text == null || text.isEmpty()) return;
        Context app = c.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ready) { speak(text); return; }
            waiting.add(text);
            if (tts == null) tts = new TextToSpeech(app, status -> {
                ready = status == TextToSpeech.SUCCESS;
                if (ready) for (String t : waiting) speak(t);
                else tts = null;
                waiting.clear();
            });
        });
    }

    private static void speak(String text) { tts.speak(text, TextToSpeech.QUEUE_ADD, null, text); }
}
