package info.archana.tapkit;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

/** Reader mode on the device's NFC adapter, and what a tag tells of itself. */
final class Nfc {

    private static final int FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;

    private Nfc() { }

    /** Hands each tag to the callback on the activity's main thread; nothing without NFC. */
    static void enable(Activity a, NfcAdapter.ReaderCallback cb) {
        NfcAdapter n = NfcAdapter.getDefaultAdapter(a);
        if (n != null) n.enableReaderMode(a, t -> a.runOnUiThread(() -> cb.onTagDiscovered(t)), FLAGS, null);
    }

    static void disable(Activity a) {
        NfcAdapter n = NfcAdapter.getDefaultAdapter(a);
        if (n != null) n.disableReaderMode(a);
    }

    /** The tag's id as upper-case hex, "" when it has none. */
    static String uid(Tag t) {
        StringBuilder b = new StringBuilder();
        byte[] id = t.getId();
        if (id != null) for (byte x : id) b.append(String.format("%02X", x));
        return b.toString();
    }

    /** The tag's technologies by short class name, as "NfcA, MifareClassic". */
    static String describe(Tag t) {
        StringBuilder b = new StringBuilder();
        for (String tech : t.getTechList()) {
            if (b.length() > 0) b.append(", ");
            b.append(tech.substring(tech.lastIndexOf('.') + 1));
        }
        return b.toString();
    }
}
