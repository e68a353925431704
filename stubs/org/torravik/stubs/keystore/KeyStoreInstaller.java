/*
 * Registers the AndroidKeyStore stand-in (AndroidKeyStoreProvider) with the JVM before every
 * Robolectric test, so the app's start and the tests find the provider the code asks for. Loaded
 * by Robolectric as a TestEnvironmentLifecyclePlugin (listed in
 * src/test/resources/META-INF/services).
 */
package org.torravik.stubs.keystore;

import java.security.Security;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class KeyStoreInstaller implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
  }
}
