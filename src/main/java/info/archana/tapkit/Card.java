package info.archana.tapkit;

/** A card known to this phone: its chip and the name of whoever carries it. */
public final class Card {

    private final String uid;
    private final String name;

    Card(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    /** The card's name, or its chip when it has none. */
    public String display() { return name != null && !name.isEmpty() ? name : uid; }
}
