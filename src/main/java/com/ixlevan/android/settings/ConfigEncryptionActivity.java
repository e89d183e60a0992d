/*
 * Builds a settings screen with two toggle rows, one for the current user's encryption and one for
 * blocking message forwarding, plus a row that copies the app's database directory to external
 * storage. Every row reuses an item layout, so each child view is found by looking up the row id
 * first and then the shared child id. Both toggles start from CurrentUserSettings when the screen
 * is created. The forwarding toggle saves its value directly. The encryption toggle only sets the
 * migration flag in GeneralSettings and then opens EncryptionStartActivity.
 */
package com.ixlevan.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.EncryptionStartActivity;
import com.ixlevan.android.encryption.FileUtils;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ringcentralapp.android.R;

import java.io.File;
import java.io.IOException;

public class ConfigEncryptionActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_encryption_activity);

        ((TextView) findViewById(R.id.config_screen_encryption).findViewById(R.id.toggle_name))
                .setText(R.string.config_screen_encrypted);
        ((ToggleButton) findViewById(R.id.config_screen_encryption).findViewById(R.id.toggle))
                .setChecked(CurrentUserSettings.getSettings().isEncrypted());
        findViewById(R.id.config_screen_encryption).findViewById(R.id.toggle).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The state is read from the view after the click, so it already holds the
                        // new value. It is only logged here, not saved. The change is left to the
                        // migration flag and the activity started next.
                        boolean isChecked = ((ToggleButton) findViewById(R.id.config_screen_encryption)
                                .findViewById(R.id.toggle)).isChecked();

                        MktLog.w("[RC] ConfigEncryptionActivity", "Encryption: " + isChecked);

                        GeneralSettings.getSettings().setMigrationShouldStart(true);
                        startActivity(new Intent(ConfigEncryptionActivity.this,
                                EncryptionStartActivity.class));
                    }
                }
        );

        ((TextView) findViewById(R.id.config_screen_block_message_forwarding).findViewById(R.id.toggle_name))
                .setText(R.string.config_screen_message_forwarding_blocked);
        ((ToggleButton) findViewById(R.id.config_screen_block_message_forwarding).findViewById(R.id.toggle))
                .setChecked(CurrentUserSettings.getSettings().getHideOpenEncryptedFiles());
        findViewById(R.id.config_screen_block_message_forwarding).findViewById(R.id.toggle).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the state after the click and saves it at once to the current
                        // user's settings, with no confirm step.
                        boolean isChecked = ((ToggleButton) findViewById(R.id.config_screen_block_message_forwarding)
                                .findViewById(R.id.toggle)).isChecked();

                        MktLog.w("[RC] ConfigEncryptionActivity", "Message Forwarding Blocking: " + isChecked);

                        CurrentUserSettings.getSettings().setHideOpenEncryptedFiles(isChecked);
                    }
                }
        );

        ((TextView) findViewById(R.id.config_screen_copy_database_to_sd_card).findViewById(R.id.name))
                .setText(R.string.config_screen_copy_database_to_sd_card);
        // This plain row hides its info label so that only the item name shows.
        findViewById(R.id.config_screen_copy_database_to_sd_card).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.config_screen_copy_database_to_sd_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy goes to the app's own folder of the external storage, not to the shared
                // storage that other apps read.
                File sdCardDir = new File(getExternalFilesDir(null), "internalStorage");

                // Clearing an earlier copy first keeps files that were removed from the database
                // directory since then from staying in the target. If clearing fails, a toast is
                // shown and the copy below still runs.
                if (sdCardDir.exists()) {
                    try {
                        FileUtils.cleanDirectory(sdCardDir);
                    } catch (IOException e) {
                        Toast.makeText(ConfigEncryptionActivity.this, "Something going wrong.", Toast.LENGTH_SHORT).show();
                    }
                }

                try {
                    // Two classes named FileUtils are used and told apart by full name: the utils
                    // one only resolves the database directory path, and the imported encryption
                    // one does the copy. Success and failure are reported only by a short toast.
                    FileUtils.copyDirectory(
                            new File(com.ixlevan.android.utils.FileUtils.getDatabaseDirectory(ConfigEncryptionActivity.this)),
                            sdCardDir);
                    Toast.makeText(ConfigEncryptionActivity.this, "Successful", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(ConfigEncryptionActivity.this, "Something going wrong.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Records the dismissal as a hardware back press before the default back handling runs.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }
}
