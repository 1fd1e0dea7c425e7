/*
 * Records whether a trial, named by a key and a value, has been used on this machine, keeping the
 * same entries both in an AES-encrypted properties file in storageDir and in a user preferences
 * node, and checking that the two copies agree. getTrialStatus is the entry point: it first checks
 * for tampering, then reads the stored value, and only when the trial counts as unused does it
 * write the value into both stores. The file key comes from the host name and the IV from the user
 * name, each made 16 characters long by trimStringToLength16. The preferences node is static, so
 * every instance shares it.
 */
package com.renlerex.smp.integration;

import com.renlerex.util.net.HostName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrialUtils {

	private static final Logger logger = LoggerFactory.getLogger(TrialUtils.class);

    /**
     * Every key stored here must also be in the encrypted file with the same value, or isTampered
     * reports tampering.
     */
    private static Preferences preferences = Preferences.userRoot().node("com/renlerex/sae/trials");
    private String trialKey;
    private String trialValue;
    private File storageDir;
    private IvParameterSpec iv;
    private SecretKeySpec secretKey;
    private Cipher cipher;

    private static String stateFileName = ".uEMrFJWGDWJBSPG3pvsx";

    public TrialUtils(File storageDir, String trialKey, String value){
        this.trialKey = trialKey;
        this.storageDir = storageDir;
        // Stored values are always written from this lower-cased form, so a caller passing "ABC"
        // later matches a stored "abc".
        this.trialValue = value.toLowerCase();

        String hostname = HostName.getHostName();
        String username = System.getProperty("user.name");
        try {
            // Sixteen characters give a 128-bit AES key when each character is one UTF-8 byte.
            this.secretKey = new SecretKeySpec(trimStringToLength16(hostname, "8dqXuKhj").getBytes("UTF-8"), "AES");
            // CBC mode needs a 16-byte IV, which is why the user name is also forced to 16
            // characters.
            this.iv = new IvParameterSpec(trimStringToLength16(username, "9AJV8bLs").getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            logger.error("UTF-8 not supported: " + ex.getMessage());
        }
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            logger.error("No algorithm", e);
        } catch (NoSuchPaddingException e) {
            logger.error("No padding", e);
        }
    }
    
    /**
     * The tamper check must run first, because updateTrialStatus would otherwise bring the two
     * stores back into agreement. Calling again with the same value returns OK again, since the
     * stored value equals trialValue.
     */
    public TrialStatus getTrialStatus(){
    	if (isTampered()) {
        	return TrialStatus.TAMPERED;
        }
        if (!isFirstRun()) {
            return TrialStatus.USED;
        }
        updateTrialStatus();
        return TrialStatus.OK;
    }
    
    /**
     * Deleting the preferences while the file remains counts as tampering. If neither store holds
     * anything, the file reads as empty and both counts are zero, so the result is false. A
     * preferences read failure also yields false.
     */
    private boolean isTampered() {
        try {
            File prefsFile = new File(storageDir, stateFileName);
            String[] prefKeys = preferences.keys();
            if (prefsFile.exists() && prefKeys.length == 0) {
                return true;
            } else {
                return !matchesPreferences();
            }
        } catch (BackingStoreException e) {
            logger.debug("", e);
        }
        return false;
    }

    /**
     * Every file entry must equal its preference, and the counts must match. For example, file
     * {a=x} against preferences {a=x, b=y} passes the loop but fails on 1 versus 2.
     */
    private boolean matchesPreferences() {
        Properties props = readProperties();
        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            String persistedValue = props.get(key).toString();
            String prefValue = preferences.get(key, null);
            if (!persistedValue.equals(prefValue)) {
                return false;
            }
        }
        try {
            if (props.keySet().size() != preferences.keys().length) {
                return false;
            }
        } catch (BackingStoreException e) {
            logger.debug("", e);
        }
        return true;
    }

    /**
     * The file copy wins, and the preferences are read only when the file lacks the key. If the
     * key is missing from both, the result is true; a matching value gives true, and a different
     * value gives false.
     */
    private boolean isFirstRun() {
    	boolean firstRun = true;
        Properties props = readProperties();
        String value = props.getProperty(trialKey);
        if (value == null || value.isEmpty()) {
            value = preferences.get(trialKey, null);
        }
        if(value != null){
            if (value.equals(trialValue)) {
                // Was used on this machine
                firstRun = true;
            } else {
                // unusable
                firstRun = false;
            }
        }
        return firstRun;
    }

    /**
     * The file is read, changed and written back, so its other keys are kept. It is written before
     * the preference is set.
     */
    private void updateTrialStatus() {
        Properties trialProperties = readProperties();
        trialProperties.put(trialKey, trialValue);
        File f = new File(storageDir, stateFileName);
        saveProperties(trialProperties, f);
        preferences.put(trialKey, trialValue);
    }

    /**
     * A file that is missing or cannot be read gives an empty Properties, which looks the same as
     * a trial that was never used.
     */
    private Properties readProperties() {
        File f = new File(storageDir, stateFileName);
        if (f.exists()) {
            try {
                return loadProperties(f);
            } catch (FileNotFoundException e) {
                logger.debug("", e);
            } catch (IOException e) {
                logger.debug("", e);
            }
        }
        return new Properties();
    }

    private Properties loadProperties(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (fis.available() > 0) {
            int read = fis.read(buffer);
            baos.write(buffer, 0, read);
        }
        fis.close();
        byte[] encryptedData = baos.toByteArray();
        byte[] decryptedData = decrypt(encryptedData);
        ByteArrayInputStream bais = new ByteArrayInputStream(decryptedData);
        Properties props = new Properties();
        props.load(bais);
        return props;
    }

    /**
     * The properties are serialised with an empty comment and then encrypted. Any IOException is
     * only logged at debug level.
     */
    private void saveProperties(Properties properties, File f) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            properties.store(baos, "");
            byte[] encryptedData = encrypt(baos.toByteArray());
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(encryptedData);
            fos.close();
        } catch (IOException e) {
            logger.debug("", e);
        }
    }

    /**
     * Input shorter than 16 characters gets whole copies of padding appended, then is trimmed by a
     * recursive call. For example, "host" with padding "abcdefgh" becomes 20 characters, then
     * "hostabcdefghabcd". For short input, padding must not be empty.
     */
    public static String trimStringToLength16(String input, String padding) {
        int length = input.length();
        if (length > 16) {
            input = input.substring(0, 16);
        } else if (length < 16) {
            StringBuilder sb = new StringBuilder(input);
            while (sb.length() < 16) {
                sb.append(padding);
            }
            input = trimStringToLength16(sb.toString(), padding);
        }
        return input;
    }

    /**
     * Each call re-initialises the shared cipher with the same key and IV, so encrypt and decrypt
     * can alternate on one instance. Any failure is logged and null is returned.
     */
    public byte[] encrypt(byte[] clearText){
        try {
            cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.iv);
            byte[] encryptedData = cipher.doFinal(clearText);
            return encryptedData;
        } catch (Exception e) {
            logger.error("Encrypt failure", e);
            return null;
        }
    }

    /**
     * Like encrypt, this returns null on any failure, including a padding error from data written
     * under a different host or user name.
     */
    public byte[] decrypt(byte[] encryptedText){
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] decryptedData = cipher.doFinal(encryptedText);
            return decryptedData;
        } catch (Exception e) {
            logger.error("Decrypt failure", e);
            return null;
        }
    }
}
