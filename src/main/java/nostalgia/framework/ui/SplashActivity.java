/*
 * Shows a splash layout, then after 800 ms copies bundled BIOS, sample, NVRAM and ROM assets into
 * app folders and boots the native emulator with the first ROM. That work runs on a Timer thread,
 * so toasts are posted through runOnUiThread. Within each asset group, a file is copied only when
 * its target is missing or its MD5 differs from the asset's. The native steps run in order (base
 * directory, start, load game), and any failure shows a toast and finishes the activity. On
 * success the shared AV info is filled and an emulator intent is launched with the game, slot 0
 * and fromGallery true.
 */
package nostalgia.framework.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import nostalgia.framework.BaseApplication;
import nostalgia.framework.R;
import nostalgia.framework.base.JniBridge;
import nostalgia.framework.ui.gamegallery.GameDescription;
import nostalgia.framework.utils.EmuUtils;

public class SplashActivity extends AppCompatActivity {

  /**
   * Application context, set in onCreate and used for the files directory passed to the native
   * side.
   */
  private Context ctx = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    ctx = getApplicationContext();

    // The timer fires once on its own background thread and is cancelled inside the task so that
    // thread ends.
    Timer splashTimer = new Timer();
    splashTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        startROMCheck();
        splashTimer.cancel();
      }
    }, 800);
  }

  private void startROMCheck() {
    createBIOSFiles();
    createSAMPLESFiles();
    createNVRAMFile();
    // Runs after the supporting files are placed; null means the rom asset folder was empty or an
    // IOException escaped.
    String embeddedROM = createROMFile();

    if (embeddedROM == null) {
      // This method runs on the timer thread, so the toast must be posted to the UI thread.
      runOnUiThread(() -> Toast.makeText(SplashActivity.this, R.string.act_emulator_load_game_failed, Toast.LENGTH_LONG).show());
      finish();
      return;
    }

    // The native side gets the app's internal files directory as its base, and start and loadGame
    // are only tried after this succeeds.
    if (!JniBridge.getInstance().setBaseDir(ctx.getFilesDir().getAbsolutePath())) {
      runOnUiThread(() ->
              Toast.makeText(SplashActivity.this, R.string.act_emulator_load_game_failed, Toast.LENGTH_LONG).show());
      finish();
      return;
    }
    if (!JniBridge.getInstance().start()) {
      runOnUiThread(() ->
              Toast.makeText(SplashActivity.this, R.string.act_emulator_load_game_failed, Toast.LENGTH_LONG).show());
      finish();
      return;
    }
    if (!JniBridge.getInstance().loadGame(embeddedROM)) {
      runOnUiThread(() ->
              Toast.makeText(SplashActivity.this, R.string.act_emulator_load_game_failed, Toast.LENGTH_LONG).show());
      finish();
      return;
    }
    // Fills the application-wide avInfo with the loaded game's geometry and timing before the
    // emulator screen opens.
    JniBridge.getInstance().emulatorAVInfo(BaseApplication.avInfo);
    Intent intent = new Intent();
    // Implicit intent, resolved through the action string resource rather than a class name.
    intent.setAction(getString(R.string.action_emulator));
    intent.putExtra("game", new GameDescription(new File(embeddedROM)));
    intent.putExtra("slot", 0);
    intent.putExtra("fromGallery", true);
    startActivity(intent);
    finish();
  }

  /**
   * Reads the whole asset into memory, then writes it over file, truncating any old contents; on
   * an IOException it prints the trace and returns false.
   */
  private boolean copyAssetToFile(File file, String assetPath) {
    try {
      byte[] buffer;
      try (InputStream in = getAssets().open(assetPath)) {
        // Sizes the buffer from available(), an asset's remaining length, and reads until it is full.
        buffer = new byte[in.available()];
        new DataInputStream(in).readFully(buffer);
      }

      // Returns false without error when the file already exists; the stream below then overwrites
      // it.
      file.createNewFile();
      try (OutputStream out = new FileOutputStream(file)) {
        out.write(buffer);
      }

      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Only the first entry listed under rom is used; with entries a and b, only a is copied and its
   * path returned. The path is returned whenever no IOException escapes.
   */
  private String createROMFile() {
    BaseApplication application = (BaseApplication) getApplication();

    try {
      String[] romFiles = getAssets().list("rom");
      if (romFiles == null || romFiles.length == 0) return null;
      File toFile = new File(application.getROMFolder(), romFiles[0]);
      if (!toFile.exists()) {
        copyAssetToFile(toFile, "rom" + File.separator + romFiles[0]);
      } else {
        // Re-copy when the existing file differs from the bundled asset
        try (InputStream in = getAssets().open("rom" + File.separator + romFiles[0])) {
          // Hashing consumes this stream, so a re-copy opens a fresh asset stream of its own.
          String md5File = EmuUtils.getMD5Checksum(toFile);
          String md5Stream = EmuUtils.getMD5Checksum(in);
          if (!md5File.equals(md5Stream)) {
            copyAssetToFile(toFile, "rom" + File.separator + romFiles[0]);
          }
        }
      }
      return toFile.getAbsolutePath();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Mirrors each file in the bios asset folder into the BIOS folder, and an empty or absent folder
   * counts as success. The first IOException stops the loop, leaves later files unprocessed and
   * returns false.
   */
  private boolean createBIOSFiles() {
    BaseApplication application = (BaseApplication) getApplication();

    try {
      String[] biosFiles = getAssets().list("bios");
      if (biosFiles == null || biosFiles.length == 0) return true;
      for (int i = 0; i < biosFiles.length; i++) {
        File toFile = new File(application.getBIOSFolder(), biosFiles[i]);
        if (!toFile.exists()) {
          copyAssetToFile(toFile, "bios" + File.separator + biosFiles[i]);
        } else {
          try (InputStream in = getAssets().open("bios" + File.separator + biosFiles[i])) {
            String md5File = EmuUtils.getMD5Checksum(toFile);
            String md5Stream = EmuUtils.getMD5Checksum(in);
            if (!md5File.equals(md5Stream)) {
              copyAssetToFile(toFile, "bios" + File.separator + biosFiles[i]);
            }
          }
        }
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Same missing-or-changed copy as the BIOS step, from the samples assets into the SAMPLES
   * folder.
   */
  private boolean createSAMPLESFiles() {
    BaseApplication application = (BaseApplication) getApplication();

    try {
      String[] sampleFiles = getAssets().list("samples");
      if (sampleFiles == null || sampleFiles.length == 0) return true;
      for (int i = 0; i < sampleFiles.length; i++) {
        File toFile = new File(application.getSAMPLESFolder(), sampleFiles[i]);
        if (!toFile.exists()) {
          copyAssetToFile(toFile, "samples" + File.separator + sampleFiles[i]);
        } else {
          try (InputStream in = getAssets().open("samples" + File.separator + sampleFiles[i])) {
            String md5File = EmuUtils.getMD5Checksum(toFile);
            String md5Stream = EmuUtils.getMD5Checksum(in);
            if (!md5File.equals(md5Stream)) {
              copyAssetToFile(toFile, "samples" + File.separator + sampleFiles[i]);
            }
          }
        }
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Same pattern for nvram: an on-disk file whose bytes differ from the asset is replaced by the
   * asset copy on every launch.
   */
  private boolean createNVRAMFile() {
    BaseApplication application = (BaseApplication) getApplication();

    try {
      String[] nvramFiles = getAssets().list("nvram");
      if (nvramFiles == null || nvramFiles.length == 0) return true;
      for (int i = 0; i < nvramFiles.length; i++) {
        File toFile = new File(application.getNVRAMFolder(), nvramFiles[i]);
        if (!toFile.exists()) {
          copyAssetToFile(toFile, "nvram" + File.separator + nvramFiles[i]);
        } else {
            try (InputStream fromStream = getAssets().open("nvram" + File.separator + nvramFiles[i])) {
                String toHash = EmuUtils.getMD5Checksum(toFile);
                String fromHash = EmuUtils.getMD5Checksum(fromStream);
                if(!toHash.equals(fromHash)) {
                    copyAssetToFile(toFile, "nvram" + File.separator + nvramFiles[i]);
                }
            }
        }
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }
}
