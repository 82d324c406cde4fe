package info.archana.tapkit;

import java.util.Locale;

/** A card's routine as stored: a word, optionally followed by ':' and its argument. */
public final class Action {

    private final String raw;

    public Action(String raw) { this.raw = raw == null ? "" : raw.trim(); }

    /** The short human name: the word with its first letter in capitals, "Seen" for "seen". */
    public String title() {
        String word = raw.split(":", 2)[0].trim();
        if (word.isEmpty()) return "No action";
        return word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
    }
}
