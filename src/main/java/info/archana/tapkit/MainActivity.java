package info.archana.tapkit;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher: leads to Settings and the admin console, or to the desk in reception mode. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Reception mode survives a restart: the desk screen opens instead.
        if (ReceptionActivity.isOn(this)) {
            startActivity(new Intent(this, ReceptionActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnSettings).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.btnAdmin).setOnClickListener(
                v -> startActivity(new Intent(this, AdminActivity.class)));
    }
}
