/*
 * Stand-in for the Android Keystore's JCA provider ("AndroidKeyStore"), a device facility that
 * Robolectric lacks. SecureKeyStoreManager and androidx.security's MasterKey (with Tink's
 * EncryptedSharedPreferences) ask it for a KeyStore and an AES KeyGenerator by that name. Keys
 * are real AES keys, generated at the size the KeyGenParameterSpec asks for and kept in memory
 * under their alias for the life of the JVM; encryption with them is done by the JDK's own
 * AES/GCM cipher. KeyStoreInstaller registers it before every Robolectric test.
 */
package org.torravik.stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";

  /** Alias to key, shared by every KeyStore and KeyGenerator this provider hands out. */
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** The KeyStore view: aliases and keys of the shared map. */
  public static final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {
      // Nothing to read: the keys live in memory.
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the Android Keystore is not exported");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      // Hands back a key whose getEncoded gives the raw bytes, whereas Android Keystore keys never
      // expose their material.
      return KEYS.get(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // No creation date is kept, whereas the Android Keystore reports when each entry was made.
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      // The Android Keystore accepts imported keys through setEntry with KeyProtection, whereas
      // this stub refuses every import.
      throw new UnsupportedOperationException("keys are made by the KeyGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the KeyGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("no certificates");
    }
  }

  /**
   * AES key generation from a KeyGenParameterSpec: the key is stored under the spec's alias,
   * replacing any earlier key of that alias, as the Android Keystore does.
   */
  public static final class AesGenerator extends KeyGeneratorSpi {
    private String alias;
    private int keySize;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      // Read through reflection: the spec is android.security.keystore.KeyGenParameterSpec, which
      // may come from another Robolectric sandbox's class loader than this class.
      try {
        alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
        keySize = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
      } catch (ReflectiveOperationException | NullPointerException e) {
        throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec", e);
      }
      if (keySize < 0) keySize = 256; // -1: the spec left the size to the provider
      if (keySize != 128 && keySize != 192 && keySize != 256) {
        throw new InvalidAlgorithmParameterException("unsupported AES key size " + keySize);
      }
      if (random != null) this.random = random;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
      throw new IllegalStateException("needs a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (alias == null) throw new IllegalStateException("not initialized");
      byte[] bytes = new byte[keySize / 8];
      random.nextBytes(bytes);
      // Purposes, block modes and other limits of the spec are neither read nor enforced, unlike
      // the Android Keystore.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }
}
