/*
 * Holds a model's master password hash, an optional open password hash and an expiration time, and
 * checks typed passwords against them. Callers pass SHA-1 hashes, as made by getSha1Hash; the
 * constructor turns each 20-byte hash into a fresh random 16-byte salt followed by a PBKDF2 key,
 * and keeps hashes of any other length as given. The validate methods hash the typed password the
 * same way and compare. toString builds a protection label only while the master password is not
 * validated.
 */
package com.renlerex.sae.redox;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@ExtensionInterface
public final class ModelSecuritySettings extends Entity {

	private static final long serialVersionUID = -6590430308934687764L;
	private static final int SHA1_LENGTH = 20;
	private static final int SALT_LENGTH = 16;
	private final long expirationDate;
	private final byte[] openPassword;
	private final byte[] masterPassword;
	/**
	 * Set to true by the constructor, but as a transient field it reads false after
	 * deserialization until validateMasterPassword succeeds.
	 */
	private transient boolean masterPasswordValidated = true;

	public ModelSecuritySettings(byte[] masterPassword, byte[] openPassword, long expirationDate) {
		// A null open password means the model has no open password; only the master password is
		// required.
		if (masterPassword == null) {
			throw new IllegalStateException("Master Password must be set");
		}
		this.masterPassword = salted(masterPassword);
		this.openPassword = openPassword != null ? salted(openPassword) : null;
		this.expirationDate = expirationDate;
	}

	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Keep default encoding system dependent")
	public static byte[] getSha1Hash(String password) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA1");
			return md.digest(password.getBytes());
		}
		catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();

		}
		// If SHA-1 is unavailable, the empty array is returned; since it is not 20 bytes long,
		// salted would keep it as given.
		return new byte[0];

	}

	/**
	 * @return a new salt followed by the PBKDF2 hash of the given SHA-1 hash; any other hash, such as
	 *         one salted before, is returned as given
	 */
	private static byte[] salted(byte[] sha1Hash) {
		// Any length other than 20 is kept as given. A stored value of 16 salt bytes plus a
		// 64-byte key is 80 bytes, so passing one back in keeps it unchanged.
		if (sha1Hash.length != SHA1_LENGTH) {
			return sha1Hash;
		}
		byte[] salt = new byte[SALT_LENGTH];
		new SecureRandom().nextBytes(salt);
		return stretch(sha1Hash, salt);
	}

	private static byte[] stretch(byte[] sha1Hash, byte[] salt) {
		try {
			// PBEKeySpec takes characters, so the SHA-1 bytes go in as Base64 text; 210000
			// iterations and a 512-bit key give 64 bytes after the salt.
			PBEKeySpec spec = new PBEKeySpec(Base64.getEncoder().encodeToString(sha1Hash).toCharArray(), salt, 210000, 512);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
			byte[] result = Arrays.copyOf(salt, SALT_LENGTH + hash.length);
			System.arraycopy(hash, 0, result, SALT_LENGTH, hash.length);
			return result;
		}
		catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * A hash saved before salting is the bare SHA-1 hash of the password.
	 */
	private static boolean matches(String password, byte[] hash) {
		byte[] sha1Hash = getSha1Hash(password);
		// A 20-byte stored hash is compared with the bare SHA-1 hash. Otherwise its first 16 bytes
		// are reused as the salt to derive the same layout. Arrays of different lengths compare as
		// false.
		return MessageDigest.isEqual(hash.length == SHA1_LENGTH ? sha1Hash : stretch(sha1Hash, Arrays.copyOf(hash, SALT_LENGTH)), hash);
	}

	/**
	 * 
	 * @param password
	 * @return true if password matches master password.
	 */
	public boolean validateMasterPassword(String password) {
		if (matches(password, masterPassword)) {
			masterPasswordValidated = true;
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param password
	 * @return true if password matches open password.
	 */
	public boolean validateOpenPassword(String password) {
		if (openPassword != null) {
			return matches(password, openPassword);
		}
		// With no open password set, every password is accepted.
		return true;
	}

	public byte[] getMasterPassword() {
		return masterPassword;
	}

	public byte[] getOpenPassword() {
		return openPassword;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public boolean isOpenPassword() {
		// two passwords, second is for read only or limited functionality
		return openPassword != null;
	}

	/**
	 * @return Save of a model is permitted only when master password is validated.
	 */
	public boolean isValidatedForSave() {
		return masterPasswordValidated;
	}

	/**
	 * @return open model is permitted only if not expired and no open password is set.
	 */
	public boolean isValidatedForOpen() {
		// Opening counts as validated only with no open password and no passed expiration.
		return !isOpenPassword() && !isExpired();
	}

	public boolean isExpired() {
		final long currentTime = System.currentTimeMillis();
		// Zero or a negative value means the model never expires; otherwise it is compared as
		// epoch milliseconds.
		return expirationDate > 0 && expirationDate < currentTime;
	}

	@Override
	public String toString() {
		if (masterPasswordValidated) {
			return "";
		}

		final List<String> protectionTypes = new ArrayList<String>();
		if (expirationDate > 0) {
			DateFormat dateFormat = UnitSettingPlugin.getInstance().getDateOnlyFormat();
			Date expirationDateObject = new Date(getExpirationDate());
			protectionTypes.add(MessageFormat.format(SaeRes.getString("ModelSecuritySettings.Expires"), dateFormat.format(expirationDateObject)));
		}

		if (isOpenPassword()) {
			protectionTypes.add(SaeRes.getString("ModelSecuritySettings.ReadOnly"));
		}
		if (protectionTypes.isEmpty()) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		result.append('(');

		// Two entries give "(first - second)"; a single entry has no separator.
		for (Iterator<String> i = protectionTypes.iterator(); i.hasNext();) {
			result.append(i.next());
			if (i.hasNext()) {
				result.append(" - ");
			}
		}

		result.append(')');
		return result.toString();
	}
}
