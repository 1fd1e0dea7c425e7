package com.renlerex.sae.redox;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@ExtensionInterface
public final class ModelSecuritySettings extends Entity {

	private static final long serialVersionUID = -6590430308934687764L;
	private final long expirationDate;
	private final byte[] openPassword;
	private final byte[] masterPassword;
	private transient boolean masterPasswordValidated = true;

	public ModelSecuritySettings(byte[] masterPassword, byte[] openPassword, long expirationDate) {
		if (masterPassword == null) {
			throw new IllegalStateException("Master Password must be set");
		}
		this.masterPassword = masterPassword;
		this.openPassword = openPassword;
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
		return new byte[0];

	}

	/**
	 * 
	 * @param password
	 * @return true if password matches master password.
	 */
	public boolean validateMasterPassword(String password) {
		if (Arrays.equals(getSha1Hash(password), masterPassword)) {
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
			return Arrays.equals(getSha1Hash(password), openPassword);
		}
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
		return !isOpenPassword() && !isExpired();
	}

	public boolean isExpired() {
		final long currentTime = System.currentTimeMillis();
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
