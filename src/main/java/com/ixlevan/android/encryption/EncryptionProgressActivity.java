/*
 * Runs a data migration that encrypts or decrypts the current user's database and attachment files
 * with a key passed in the launching intent, and shows its progress as a circular control plus a
 * percentage. onCreate stops the SIP and HTTP work, then on one background thread starts providers
 * on a temporary database and calls doMigration. That method may first split an old database, then
 * transforms a copy of rcm.db, migrates the collected directories, commits the files and then the
 * database, and updates the migration flags in settings. A 500 ms timer and a work-finished flag
 * decide together when onSuccess enables the OK button. A failure rolls back file changes, logs
 * the failed stage and opens an error activity.
 */
package com.ixlevan.android.encryption;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.GeneralErrorActivity;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;
import com.ixlevan.wtl.WtlInstance;
import com.ringcentralapp.android.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import static com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils.Status.FAILED;
import static com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils.Status.START;
import static com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils.Status.SUCCESSFUL;
import static com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils.decryptionProcess;
import static com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils.encryptionDbMigration;
import static com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils.encryptionDbSplit;
import static com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils.encryptionFileMigration;
import static com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils.encryptionMigrationCommit;
import static com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils.encryptionProcess;

/**
 * Activity that shows encryption progress dialog.
 */
public class EncryptionProgressActivity extends Activity {

  private static final String TAG = "[RC]EncryptionProgressActivity";

  private EncryptionProgressControl mProgressControl;
  private Button mOkButton;
  /**
   * Splits an old database file into the per-user layout; doMigration uses it only when a split is
   * needed.
   */
  private DatabaseMigrator mMigrator = new DatabaseMigrator();
  private TextView mPercentageTextView;
  /**
   * Set on the worker thread when migration throws; it unlocks the back button and stops
   * percentage text updates.
   */
  private boolean mError;
  private SecretKey mKey;
  /**
   * Assigned only when a split ran, so after success the provider callback deletes that old file
   * only in that case.
   */
  private String mOldDatabaseFilePath;

  private List<File> mDirsToProcess;
  /**
   * Count of files in mDirsToProcess plus one extra unit for the database stage; it is the
   * denominator of every progress report.
   */
  private int mAllFilesToProcess;
  private Map<String, String> mFlurryAccountInfo;
  private boolean mDecrypt;
  /**
   * Last progress value from the file callback, kept so the error event can record how far the
   * files got.
   */
  private int mCurrentMigrationProgress;

  /**
   * Written and read from different threads (migration callback and timer), so volatile keeps each
   * side's write visible to the other.
   */
  private volatile boolean mWorkFinished;
  private volatile boolean mTimerExceeded;

  private ExecutorService mExecutor;

  public EncryptionProgressActivity() {
    // A single thread runs the startup task and the later migration task in order, never at the
    // same time.
    mExecutor = Executors.newSingleThreadExecutor();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MktLog.d(TAG, "onCreate");

    CurrentUserSettings.getSettings(this).getCurrentMailboxId();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      getWindow().setStatusBarColor(getResources().getColor(R.color.bgStatusBar));
    }

    FlurryTypes.onStartSession(this);

    ActivityUtils.disableLandscapeIfPhone(this);

    setContentView(R.layout.encryption_progress_activity);

    // Cancelled before any migration step, so no connection or call can touch the data while it is
    // rewritten.
    stopSipStack();

    Intent intent = getIntent();
    // False means encrypt; the same flag picks the header, the migrator direction, the settings
    // outcome and the analytics labels.
    mDecrypt = intent.getBooleanExtra(
        "com.ringcentralapp.android.intent.extra.ACTION_MIGRATION_DECRYPT", false);

    if (mDecrypt) {
      HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
      header.setNameText(getString(R.string.decryption_header));
    }

    mOkButton = (Button) findViewById(R.id.btnOk);
    // Closes the screen once the user confirms: reports the process as successful, sets the
    // confirmed flag, then restarts the app UI.
    mOkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mDecrypt) {
          CrittercismTransactionUtils.decryptionProcess(SUCCESSFUL);
        } else {
          CrittercismTransactionUtils.encryptionProcess(SUCCESSFUL);
        }
        GeneralSettings.getSettings().setMigrationConfirmed(true);
        finish();
        IxleVanApp.restartApplicationUi(false, "", "", "", true, true,
            EncryptionProgressActivity.this);
      }
    });
    mPercentageTextView = (TextView) findViewById(R.id.txtPercentage);
    mProgressControl = (EncryptionProgressControl) findViewById(R.id.ctrProgress);
    mOkButton.setVisibility(View.VISIBLE);
    // The key arrives as a serialized SecretKeySpec; it is used for both the database key string
    // and the file migrator.
    mKey = (SecretKeySpec) getIntent().getSerializableExtra(
        "com.ringcentralapp.android.intent.extra.ACTION_MIGRATION_KEY");

    // A false confirmed flag, which a completed migration leaves behind, makes the screen show the
    // finished state at 100% without migrating again.
    if (!GeneralSettings.getSettings().getMigrationConfirmed()) {
      onSuccess();
      mProgressControl.setProgressNoAnimation(100);
    } else {
      initDirsToProcess();
      mExecutor.execute(new Runnable() {
        @Override
        public void run() {
          // Clears any earlier error flag so a new run starts clean; onError sets it again if this
          // run fails for a reason other than storage.
          GeneralSettings.getSettings().setMigrationError(false);
          runMigrationMinimumTimeTimer();
          // Checked before providers switch to the temporary database, so it reflects the database
          // layout as it was at launch.
          final boolean splitNeeded = RCMProviderBase.oldDatabaseUsed(getApplicationContext());
          RCMProviderBase.startProvidersWithTempDb(EncryptionProgressActivity.this, new RCMProviderBase.IStartProvidersCallback() {
            @Override
            public void onProvidersStarted() {
              // This call queues the real work on the same single-thread executor, so it runs only
              // after this startup task has returned.
              doMigration(mKey, splitNeeded);
            }
          });
        }
      });
    }

  }

  private void stopSipStack() {
    MktLog.e(TAG, "stopSipStack");

    // HTTP connections cancel
    HttpRegistrationManager.getInstance().cancel();

    // Voip and SIP need to stop
    if (WtlInstance.isInitialized() && !WtlInstance.isDisposingState()) {
      WtlInstance.dispose();
    }
  }

  private void initDirsToProcess() {
    MktLog.d(TAG, "initDirsToProcess");
    mDirsToProcess = new ArrayList<File>();

    File dir = new File(com.ixlevan.android.utils.FileUtils.getAttachmentPath(this));
    if (dir.exists()) {
      mDirsToProcess.add(dir);
    }

    File sdDir = new File(com.ixlevan.android.utils.FileUtils.getSDPath(this));
    if (sdDir.exists()) {
      mDirsToProcess.add(sdDir);
    }

    // The extra one gives the database stage its own step; with 9 files the total is 10, so the
    // database stage alone reports 10%.
    mAllFilesToProcess = MultiDirectoriesFilesMigrator.countAllFiles(mDirsToProcess) + 1;
  }

  @Override
  public void onBackPressed() {
    // back is only allowed after a migration error
    if (mError) {
      // Outside the error case back does nothing, so the user cannot leave while data is half
      // converted.
      moveTaskToBack(true);
      finish();
    }
  }

  /**
   * Makes the progress screen stay up for at least 500 ms: when the timer fires after the work is
   * done, it shows success itself; otherwise the migration callback does it once mWorkFinished is
   * set.
   */
  private void runMigrationMinimumTimeTimer() {
    Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        mTimerExceeded = true;
        if (mWorkFinished) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              onSuccess();
            }
          });
        }
      }
    }, 500);
  }

  /**
   * Stage flags record how far the run got, so the catch block can name the failed stage. Before
   * commit only rcm_tmp.db is changed, so an earlier failure leaves the original rcm.db as it was.
   */
  private void doMigration(final SecretKey masterKey, final boolean isDatabaseSplitNeeded) {
    MktLog.d(TAG, "doMigration");
    mFlurryAccountInfo = CurrentUserSettings.getSettings(EncryptionProgressActivity.this).getFlurryData();

    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        boolean databaseSplit = false,
            databaseProcess = false,
            filesProcess = false,
            databaseCommit = false,
            filesCommit = false;

        long migrationStartedTimeStamp = System.currentTimeMillis();
        // Needs mFlurryAccountInfo, which is filled above before this task is queued.
        logFlurryOnStartMigration(MigrationHelper.getAccountsCount(EncryptionProgressActivity.this), !mDecrypt);

        MultiDirectoriesFilesMigrator filesMigrator = null;
        try {
          if (isDatabaseSplitNeeded) {
            MktLog.d(TAG, "database split");
            encryptionDbSplit(START);
            mOldDatabaseFilePath = getDatabasePath("rcm.db").getAbsolutePath();
            mMigrator.migrateDatabase(getApplicationContext(), mOldDatabaseFilePath);
            encryptionDbSplit(SUCCESSFUL);
          }
          databaseSplit = true;

          MktLog.d(TAG, "start database migration");
          encryptionDbMigration(START);
          File dbFile = new File(com.ixlevan.android.utils.FileUtils.getDbDirForCurrentUser(getApplicationContext()), "rcm.db");
          File dbTempFile = new File(com.ixlevan.android.utils.FileUtils.getDbDirForCurrentUser(getApplicationContext()), "rcm_tmp.db");
          // Encryption or decryption works on this copy; commitDatabaseChanges later copies it
          // back over rcm.db.
          FileUtils.copyFile(dbFile, dbTempFile);

          String path = dbTempFile.getAbsolutePath();
          // Base64-encoded master key for the database encryptor
          String migrationKey = Base64.encodeToString(masterKey.getEncoded(), Base64.DEFAULT);
          if (!mDecrypt) {
            DatabaseEncryptor.encryptDatabase(migrationKey, path);
            // The files migrator exists only from this point, so rollback in the catch block is
            // skipped when the database stage failed.
            filesMigrator = MultiDirectoriesFilesMigrator.getEncryptorMigrator(masterKey);
          } else {
            DatabaseEncryptor.decryptDatabase(migrationKey, path);
            filesMigrator = MultiDirectoriesFilesMigrator.getDecryptorMigrator(masterKey);
          }

          databaseProcess = true;
          encryptionDbMigration(SUCCESSFUL);
          MktLog.d(TAG, "start files migration");
          encryptionFileMigration(START);
          processMediaFiles(filesMigrator);
          filesProcess = true;

          encryptionMigrationCommit(START);
          // Files are committed before the database; the flags show which of the two commits ran
          // if an exception follows.
          filesMigrator.commitMigrateDirectoriesSync();
          filesCommit = true;
          encryptionFileMigration(SUCCESSFUL);
          MktLog.d(TAG, "Commit files success");

          commitDatabaseChanges();
          databaseCommit = true;
          encryptionMigrationCommit(SUCCESSFUL);
          MktLog.d(TAG, "Commit database success");

          CurrentUserSettings.getSettings().setEncrypted(!mDecrypt);
          GeneralSettings.getSettings().setMigrationShouldStart(false);
          GeneralSettings.getSettings().setMigrationInProgress(false);
          // Clearing the confirmed flag makes a later launch show the done state and wait for OK,
          // as handled in onCreate.
          GeneralSettings.getSettings().setMigrationConfirmed(false);
        } catch (Exception e) {
          MktLog.e(TAG, "Migration error", e);
          if (mDecrypt) {
            decryptionProcess(FAILED);
          } else {
            encryptionProcess(FAILED);
          }
          mError = true;

          logFlurryOnErrorMigration(
              databaseSplit, databaseProcess, filesProcess, databaseCommit, filesCommit, !mDecrypt, e, mCurrentMigrationProgress, mAllFilesToProcess);

          // Undoes file changes only if the files stage was reached.
          if (filesMigrator != null) {
            filesMigrator.rollbackMigrateFilesSync();
          }

          boolean error = false;
          if (e instanceof IOException) {
            long size = com.ixlevan.android.utils.FileUtils.getTotalExternalMemorySize();
            // Counts as a storage error when the IOException came with at most 20 MiB (20 × 1024 ×
            // 1024 bytes) of total external memory, or when its message contains ENOSPC, the POSIX
            // "no space left on device" code.
            if (size <= 20971520L ||
                (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("ENOSPC"))) {
              error = true;
            }
          }
          EngLog.e(TAG, "Not enough storage: " + error);
          // A storage failure leaves the migration marked to start again; any other failure clears
          // it in onError.
          GeneralSettings.getSettings().setMigrationShouldStart(error);
          onError(error);

          return;
        }

        logFlurryOnFinishMigration(mAllFilesToProcess, System.currentTimeMillis() - migrationStartedTimeStamp, !mDecrypt);

        File path = new File(com.ixlevan.android.utils.FileUtils.getDbDirForCurrentUser(getApplicationContext()),
            "rcm.db");
        String dbPath = path.getAbsolutePath();

        MktLog.d(TAG, "going to start provider");
        // The rewritten rcm.db is opened with the master key after encryption and with no key
        // after decryption, because it is plain then.
        RCMProviderBase.startProviders(getApplicationContext(), dbPath, !mDecrypt ? masterKey : null,
            new RCMProviderBase.IStartProvidersCallback() {
              @Override
              public void onProvidersStarted() {
                if (!TextUtils.isEmpty(mOldDatabaseFilePath)) {
                  com.ixlevan.android.utils.FileUtils.deleteFile(mOldDatabaseFilePath);
                }

                // Counterpart of the timer check: whichever of the two flags is set second finds
                // the other set and posts onSuccess.
                mWorkFinished = true;
                if (mTimerExceeded) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      onSuccess();
                    }
                  });
                }
              }
            });

        CurrentUserSettings.getSettings(EncryptionProgressActivity.this).clearFlurryData();
      }
    });
  }

  private void onSuccess() {
    MktLog.d(TAG, "onSuccess");
    // Replaces the percentage text, which reportProgress stops updating once mWorkFinished or
    // mError is set.
    mPercentageTextView.setText(R.string.encryption_done);
    mOkButton.setVisibility(View.VISIBLE);
    mOkButton.setEnabled(true);
  }

  private void onError(boolean error) {
    MktLog.d(TAG, "onError");
    // A storage error skips these resets, so should-start keeps the true value set in the catch
    // block.
    if (!error) {
      GeneralSettings.getSettings().setMigrationError(true);
      GeneralSettings.getSettings().setMigrationShouldStart(false);
      GeneralSettings.getSettings().setMigrationInProgress(false);
    }

    // Storage failures get their own message; the header follows the direction of the run.
    String errorText = error ? getString(R.string.encryption_storage_error_text) : getString(R.string.encryption_error_text);
    Intent intent = new Intent(EncryptionProgressActivity.this, GeneralErrorActivity.class);
    intent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_TEXT", errorText);
    intent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_HEADER",
        mDecrypt ? getString(R.string.decryption_header) : getString(R.string.encryption_header));
    startActivity(intent);
    finish();
  }

  private void commitDatabaseChanges() throws IOException {
    File dbFile = new File(com.ixlevan.android.utils.FileUtils.getDbDirForCurrentUser(getApplicationContext()), "rcm.db");
    File dbTmpFile = new File(com.ixlevan.android.utils.FileUtils.getDbDirForCurrentUser(getApplicationContext()), "rcm_tmp.db");

    // Copies the converted temporary database over the real one and then removes the temporary
    // file.
    FileUtils.copyFile(dbTmpFile, dbFile);
    dbTmpFile.delete();
  }

  private void processMediaFiles(MultiDirectoriesFilesMigrator migrator) throws Exception {
    MktLog.d(TAG, "processMediaFiles");
    // Shows the database stage as one finished unit before any file is processed.
    reportProgress(1, mAllFilesToProcess);
    migrator.startMigrateDirectoriesSync(mDirsToProcess, new FilesMigrator.MigrationStatus() {
      @Override
      public void fileProcessed(final int all, final int current) {
        mCurrentMigrationProgress = current + 1;
        // Shifts the callback index by one for the database unit; with a total of 10, current 4
        // reports 5/10 = 50%.
        reportProgress(current + 1, mAllFilesToProcess);
      }
    });
  }

  private void reportProgress(float moment, float maxMoment) {
    // Integer percentage of the whole; 3 of 10 gives 30.
    int sweep = (int) ((moment / maxMoment) * 100);
    mProgressControl.setProgress(sweep, new EncryptionProgressControl.EncryptionProgressControlCallback() {
      @Override
      public void onProgressDisplayed(float currentAngle) {
        // Turns the drawn arc back into a percentage as it animates, so 180 degrees shows as 50%.
        int convertedAngle = (int) ((currentAngle / 360f) * 100);
        MktLog.v(TAG, "onProgressDisplayed: progress " + convertedAngle);
        if (!mError && !mWorkFinished) {
          mPercentageTextView.setText(convertedAngle + "%");
        }
      }
    });
  }

  private void logFlurryOnStartMigration(int accounts, boolean encryption) {
    MktLog.d(TAG, "logFlurryOnStartMigration accounts: " + accounts + ", encryption: " + encryption);
    logFlurryAccountInfo();
    // Copies the account info so the event keys added below do not change the shared map.
    Map<String, String> events = new HashMap<String, String>(mFlurryAccountInfo);
    events.put("Account Num in DB", String.valueOf(accounts));
    events.put("Type", encryption ? "Encryption" : "Decryption");
    FlurryTypes.onEventUseMapNoAccountInfo("Start Data Migration", events);
  }

  private void logFlurryOnFinishMigration(int allFiles, long timeSpentMs, boolean encryption) {
    long filesSize = 0;

    // Data size sums the external root directory and the app's external files directory.
    File dir = new File(com.ixlevan.android.utils.FileUtils.getExternalRootDirectory());
    long size = com.ixlevan.android.utils.FileUtils.folderSize(dir);
    filesSize += size;

    dir = IxleVanApp.getContextRC().getExternalFilesDir(null);
    size = com.ixlevan.android.utils.FileUtils.folderSize(dir);
    filesSize += size;

    MktLog.d(TAG, "logFlurryOnFinishMigration allFiles: " + allFiles + ", timeSpent: "
        + timeSpentMs + ", encryption: " + encryption + ", filesSize: " + filesSize);
    logFlurryAccountInfo();
    Map<String, String> events = new HashMap<String, String>(mFlurryAccountInfo);
    events.put("Type", encryption ? "Encryption" : "Decryption");
    events.put("Total File Num", String.valueOf(allFiles));
    events.put("Total Data Size", String.valueOf(filesSize));
    events.put("Time Spent", String.valueOf(timeSpentMs));
    events.put("Type", encryption ? "Encryption" : "Decryption");

    FlurryTypes.onEventUseMapNoAccountInfo("Finish Data Migration", events);
  }

  private void logFlurryOnErrorMigration(boolean databaseSplit,
                                         boolean databaseProcess,
                                         boolean filesProcess,
                                         boolean databaseCommit,
                                         boolean filesCommit,
                                         boolean encryption,
                                         Exception exception,
                                         int progressCurrent,
                                         int progressAll) {
    StringBuilder description = new StringBuilder();
    String errorName;

    // The first false flag, in the order the stages run, names the error. An exception from
    // commitDatabaseChanges leaves only databaseCommit false, giving "broken db migration" with a
    // "commit. " prefix. If every flag is true, the exception came after both commits, and the
    // name is "migration broken".
    if (!databaseSplit) {
      CrittercismTransactionUtils.encryptionDbSplit(FAILED);
      errorName = "broken db split";
    } else if (!databaseProcess) {
      CrittercismTransactionUtils.encryptionDbMigration(FAILED);
      errorName = "broken db migration";
    } else if (!filesProcess) {
      CrittercismTransactionUtils.encryptionFileMigration(FAILED);
      errorName = "broken files migration";
    } else if (!filesCommit) {
      CrittercismTransactionUtils.encryptionFileMigration(FAILED);
      errorName = "broken files migration";
      description.append("commit. ");
    } else if (!databaseCommit) {
      CrittercismTransactionUtils.encryptionMigrationCommit(FAILED);
      errorName = "broken db migration";
      description.append("commit. ");
    } else {
      errorName = "migration broken";
    }

    description.append(exception.toString());
    description.append("  ");
    description.append(exception.getMessage());
    description.append(" ");

    // Appends the full stack trace after the exception's string form and message, so the event
    // holds the whole cause.
    StringWriter errors = new StringWriter();
    exception.printStackTrace(new PrintWriter(errors));
    String exceptionAsString = errors.toString();
    description.append(exceptionAsString);

    MktLog.e(TAG, "logFlurryOnErrorMigration exception: " + description.toString());
    logFlurryAccountInfo();
    Map<String, String> events = new HashMap<String, String>(mFlurryAccountInfo);
    events.put("Type", encryption ? "Encryption" : "Decryption");
    events.put("Error Name", errorName);
    events.put("Error Description", description.toString());
    // Progress recorded as files reached over the total, such as "5/10".
    events.put("Progress", String.valueOf(progressCurrent + "/" + progressAll));

    MktLog.e(TAG, "logFlurryOnErrorMigration"
        + " databaseSplit: " + databaseSplit
        + ", databaseProcess: " + databaseProcess
        + ", filesProcess: " + filesProcess
        + ", databaseCommit: " + databaseCommit
        + ", filesCommit: " + filesCommit
        + ", encryption: " + encryption
        + ", migrationProgress: " + progressCurrent
        + ", allFiles: " + progressAll
        + ", errorName: " + errorName);

    FlurryTypes.onEventUseMapNoAccountInfo("Data Migration Error", events);
  }

  private void logFlurryAccountInfo() {
    // Writes each account-info pair to the debug log before an event is sent.
    Set<Map.Entry<String, String>> set = mFlurryAccountInfo.entrySet();
    for(Map.Entry<String, String> me : set) {
      MktLog.d(TAG, "flurry account info " + me.getKey() + " ||| " + me.getValue());
    }
  }

  @Override
  public void onStop() {
    MktLog.d(TAG, "onStop");
    super.onStop();
    // Ends the analytics session that onCreate starts.
    FlurryAgent.onEndSession(this);
  }
}
