/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SupportFactory
 * (net.zetetic:android-database-sqlcipher 4.5.4). The real factory opens the database through
 * SQLCipher's native library, which is built for Android devices and does not load on the JVM
 * the tests run on. This one takes the passphrase as the real one does but stores the database
 * unencrypted: it hands every open on to the framework SQLite helper that Robolectric runs.
 * Test scope only (stubs/); the app compiles against the real AAR.
 */
package net.sqlcipher.database;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
  /**
   * The array is never read or zeroed, whereas SQLCipher's factory clears it after the first open
   * by default.
   */
  public SupportFactory(@NonNull byte[] passphrase) {
  }

  @NonNull
  @Override
  public SupportSQLiteOpenHelper create(@NonNull SupportSQLiteOpenHelper.Configuration configuration) {
    return new FrameworkSQLiteOpenHelperFactory().create(configuration);
  }
}
