package info.archana.tapkit;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Window insets as padding, for screens drawn edge to edge. */
final class Edge {

    private Edge() { }

    /** Pads a top bar by the status bar. */
    static void top(View v) {
        ViewCompat.setOnApplyWindowInsetsListener(v, (x, in) -> {
            Insets s = in.getInsets(WindowInsetsCompat.Type.statusBars());
            x.setPadding(x.getPaddingLeft(), s.top, x.getPaddingRight(), x.getPaddingBottom());
            return in;
        });
    }

    /** Pads a screen's root by the system bars' left, right and bottom. */
    static void fit(View v) {
        ViewCompat.setOnApplyWindowInsetsListener(v, (x, in) -> {
            Insets s = in.getInsets(WindowInsetsCompat.Type.systemBars());
            x.setPadding(s.left, x.getPaddingTop(), s.right, s.bottom);
            return in;
        });
    }
}
