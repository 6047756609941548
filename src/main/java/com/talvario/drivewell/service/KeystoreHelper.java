/*
 * Stores one user secret in the preferences returned by Sp.get, encrypted with an AES key held in
 * the Android Keystore under a fixed alias. putUserSecret encrypts text to Base64 and writes it
 * under a single preference key, getUserSecret reads it back and decrypts it, and removeUserSecret
 * deletes it. The public string encrypt and decrypt methods can also be called directly. Both
 * byte-level ciphers get their key through getKeystore, which loads the keystore once and creates
 * the key the first time the alias is missing. One process-wide instance is shared, and the
 * keystore cache is reached only from methods synchronized on that instance.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Base64;

import com.talvario.drivewell.common.Sp;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

public class KeystoreHelper
{

    private static final String                 TAG = "KeystoreHelper";
    private final        SharedPreferences      mPrefs;
    /**
     * Preference key for the Base64 ciphertext; getUserSecret, putUserSecret and removeUserSecret
     * all use this one entry.
     */
    static final         String  INTERNAL_ENCYPTED_USER_ID_KEY = "encrypted_user_id";
    /**
     * Changing this alias makes getKeystore generate a fresh key, and values encrypted under the
     * old key then fail to decrypt.
     */
    private static final String  KEY_ALIAS                     = "CMT_USER_SECRET_KEY_ALIAS";
    private static final String  AndroidKeyStore               = "AndroidKeyStore";
    private static final String  AES_MODE                      = "AES/GCM/NoPadding";
    /**
     * The same IV bytes are passed when encrypting and decrypting, which is what lets decrypt
     * reproduce the cipher state; changing this constant makes every stored value undecryptable.
     */
    private static final String  FIXED_IV                      = "Jgq8kEFp9ekQ";
    private static KeystoreHelper sKeystoreHelper;
    /**
     * Null until the first encrypt or decrypt, then cached and reused by getKeystore.
     */
    private KeyStore              mKeyStore                    =  null;


    private KeystoreHelper(Context context)
    {
        mPrefs = Sp.get(context);
    }

    /**
     * The context is used only on the first call, and later calls return the same instance
     * whatever context they pass; the static lock stops two threads racing on the first call from
     * each building an instance.
     */
    public static synchronized KeystoreHelper get(Context context)
    {
        if (sKeystoreHelper == null) sKeystoreHelper = new KeystoreHelper(context);
        return sKeystoreHelper;
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public synchronized String getUserSecret() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                                                      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
                                                      UnrecoverableKeyException, CertificateException, BadPaddingException,
                                                      IllegalBlockSizeException, NoSuchPaddingException
    {
        // The null default separates "nothing stored" from a stored value, so the method returns
        // null without touching the keystore.
        String encrypted = mPrefs.getString(INTERNAL_ENCYPTED_USER_ID_KEY, null);
        if (encrypted == null)
        {
            return null;
        }
        // Decryption exceptions propagate and the stored entry is left in place; a value written
        // under a key that no longer exists fails the GCM tag check with a BadPaddingException
        // subclass.
        return decrypt(encrypted);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public synchronized boolean removeUserSecret()
    {
        boolean removed = false;
        // The contains check lets the result report whether an entry existed; apply updates the
        // in-memory preferences at once and writes to disk asynchronously.
        if (mPrefs.contains(INTERNAL_ENCYPTED_USER_ID_KEY))
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(INTERNAL_ENCYPTED_USER_ID_KEY).apply();
            removed = true;
        }

        return removed;
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public synchronized void putUserSecret(String userSecret) throws IOException, InvalidAlgorithmParameterException,
                                                                     InvalidKeyException, KeyStoreException,
                                                                     NoSuchAlgorithmException, NoSuchProviderException,
                                                                     UnrecoverableKeyException, CertificateException,
                                                                     BadPaddingException, IllegalBlockSizeException,
                                                                     NoSuchPaddingException
    {
        // A null secret is treated as a request to delete, and the removal result is discarded.
        if (userSecret == null)
        {
            removeUserSecret();
        }
        else
        {
            // Encrypting before opening the editor means a failure throws without disturbing any
            // previously stored value.
            String encrypted = encrypt(userSecret);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(INTERNAL_ENCYPTED_USER_ID_KEY, encrypted).apply();
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public synchronized String encrypt(@NonNull String text) throws IOException, InvalidAlgorithmParameterException,
                                                                    InvalidKeyException, KeyStoreException,
                                                                    NoSuchAlgorithmException, NoSuchProviderException,
                                                                    UnrecoverableKeyException, CertificateException,
                                                                    BadPaddingException, IllegalBlockSizeException,
                                                                    NoSuchPaddingException
    {
        // Example: "hello" is 5 UTF-8 bytes, the cipher returns 5 plus a 16-byte tag, 21 bytes,
        // and Base64.DEFAULT turns that into 28 characters followed by a newline.
        byte[] encryptedBytes = encrypt(text.getBytes("UTF-8"));
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private synchronized byte[] encrypt(@NonNull byte[] data) throws IOException, InvalidAlgorithmParameterException,
                                                                     InvalidKeyException, KeyStoreException,
                                                                     NoSuchAlgorithmException, NoSuchProviderException,
                                                                     UnrecoverableKeyException, CertificateException,
                                                                     BadPaddingException, IllegalBlockSizeException,
                                                                     NoSuchPaddingException
    {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // A new Cipher is created per call; the 128-bit tag length makes doFinal append a 16-byte
        // authentication tag to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, FIXED_IV.getBytes("UTF-8")));
        return cipher.doFinal(data);
    }


    @RequiresApi(Build.VERSION_CODES.M)
    public synchronized String decrypt(@NonNull String text) throws IOException, InvalidAlgorithmParameterException,
                                                                    InvalidKeyException, KeyStoreException,
                                                                    NoSuchAlgorithmException, NoSuchProviderException,
                                                                    UnrecoverableKeyException, CertificateException,
                                                                    BadPaddingException, IllegalBlockSizeException,
                                                                    NoSuchPaddingException
    {
        // Base64.decode skips the newline that encrypt's DEFAULT flag adds, so strings produced by
        // encrypt decode unchanged.
        byte[] encrypted = Base64.decode(text, Base64.DEFAULT);
        byte[] decryptedBytes = decrypt(encrypted);
        // UTF-8 mirrors the encoding used in encrypt, so the original text round-trips.
        return new String(decryptedBytes, "UTF-8");
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private synchronized byte[] decrypt(@NonNull byte[] data) throws IOException, InvalidAlgorithmParameterException,
                                                                     InvalidKeyException, KeyStoreException,
                                                                     NoSuchAlgorithmException, NoSuchProviderException,
                                                                     UnrecoverableKeyException, CertificateException,
                                                                     BadPaddingException, IllegalBlockSizeException,
                                                                     NoSuchPaddingException
    {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // The tag length and IV must match those in encrypt, otherwise doFinal rejects the data
        // with a tag mismatch.
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, FIXED_IV.getBytes("UTF-8")));
        return cipher.doFinal(data);
    }


    private Key getSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
                                      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
                                      CertificateException
    {
        // No password is passed because the key is generated without one; Keystore exceptions from
        // loading or generation surface from here.
        return getKeystore().getKey(KeystoreHelper.KEY_ALIAS, null);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private KeyStore getKeystore() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
                                          NoSuchAlgorithmException, NoSuchProviderException, CertificateException
    {
        if (mKeyStore == null)
        {
            mKeyStore = KeyStore.getInstance(KeystoreHelper.AndroidKeyStore);
            // An AndroidKeyStore instance must be loaded with a null parameter before aliases can
            // be queried.
            mKeyStore.load(null);
            if (!mKeyStore.containsAlias(KEY_ALIAS))
            {
                // The key is generated inside the keystore, restricted to GCM with no padding to
                // match AES_MODE; turning off randomized encryption is what allows cipher.init to
                // accept the caller-supplied IV instead of rejecting it.
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore);
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                                                                  KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build());
                keyGenerator.generateKey();
            }
        }

        return mKeyStore;
    }



}
