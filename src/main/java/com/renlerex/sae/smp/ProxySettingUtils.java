/*
 * Keeps proxy settings in a "proxy" child node of this package's user preferences and turns them
 * into JVM networking system properties. getProxySettings and saveProxySettings read and write the
 * same six keys (use, host, port, type, user, password), and the password passes through encrypt
 * and decrypt, which wrap Encrypter output in Base64 so it fits a string preference.
 * setSystemProxySettings sets the HTTP and HTTPS proxy properties for the HTTP(S) Connect type and
 * hands any other type to setSocksProxyIfNeeded. clearSocksProxyProperties removes the SOCKS
 * properties so that a later call starts from none.
 */
package com.renlerex.sae.smp;

import com.renlerex.saf.plugins.proxysettingsplugin.ProxySettings;
import com.renlerex.util.encryption.Encrypter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the user's proxy settings in the preferences (the password encrypted) and applies them to
 * the Java networking properties.
 */
@ExtensionInterface
public final class ProxySettingUtils {
	private static final Logger logger = LoggerFactory.getLogger(ProxySettingUtils.class);

	/** The proxy type that tunnels HTTP(S); any other type is a SOCKS proxy. */
	public static final String HTTP_CONNECT = "HTTP(S) Connect";
	/**
	 * Any type other than HTTP_CONNECT takes the SOCKS path, so this class never compares against
	 * this value itself.
	 */
	public static final String SOCKS = "SOCKS";

	/**
	 * Every method shares this one node, and clear in clearProxySettingFromPreferences removes
	 * only its keys.
	 */
	private static final Preferences preferences = Preferences.userNodeForPackage(ProxySettingUtils.class)
			.node("proxy");

	private ProxySettingUtils() {
	}

	/**
	 * @return the stored settings, or null when none are stored
	 */
	public static ProxySettings getProxySettings() {
		// The host key marks that settings exist. saveProxySettings always writes it, as an empty
		// string when the host is null, so after any save this returns settings; only a node that
		// was never saved or was cleared gives null.
		String host = preferences.get("host", null);
		if (host == null) {
			return null;
		}
		ProxySettings settings = new ProxySettings();
		settings.setUseProxy(preferences.getBoolean("use", false));
		settings.setHost(host);
		settings.setPort(preferences.getInt("port", 0));
		// Missing keys fall back to use false, port 0, type HTTP_CONNECT and an empty user name.
		settings.setType(preferences.get("type", HTTP_CONNECT));
		settings.setUsername(preferences.get("user", ""));
		// A missing password reads as an empty string, which decrypt returns without decrypting.
		settings.setPassword(decrypt(preferences.get("password", "")));
		return settings;
	}

	public static void saveProxySettings(ProxySettings settings) {
		preferences.putBoolean("use", settings.isUseProxy());
		// Nulls are replaced because Preferences.put throws NullPointerException for a null value.
		preferences.put("host", settings.getHost() == null ? "" : settings.getHost());
		preferences.putInt("port", settings.getPort());
		preferences.put("type", settings.getType() == null ? HTTP_CONNECT : settings.getType());
		preferences.put("user", settings.getUsername() == null ? "" : settings.getUsername());
		// When encryption fails, encrypt returns an empty string, so the password later reads back
		// as empty.
		preferences.put("password", encrypt(settings.getPassword() == null ? "" : settings.getPassword()));
	}

	public static void clearProxySettingFromPreferences() {
		try {
			preferences.clear();
		} catch (BackingStoreException e) {
			logger.error("Proxy settings could not be cleared", e);
		}
	}

	/**
	 * Sets the JVM-wide proxy properties: http(s).proxyHost/Port for an HTTP(S) proxy, the SOCKS
	 * properties otherwise. Nothing is set when the proxy is not in use.
	 */
	public static void setSystemProxySettings(ProxySettings settings) {
		// Nothing is changed in that case, so properties set by an earlier call stay in place.
		if (settings == null || !settings.isUseProxy()) {
			return;
		}
		// The comparison is exact, so a null or unknown type takes the SOCKS branch.
		if (HTTP_CONNECT.equals(settings.getType())) {
			String port = String.valueOf(settings.getPort());
			System.setProperty("http.proxyHost", settings.getHost());
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyHost", settings.getHost());
			System.setProperty("https.proxyPort", port);
		} else {
			setSocksProxyIfNeeded(settings);
		}
	}

	/**
	 * It checks the use flag and the type again itself because it is public and can be called
	 * without setSystemProxySettings.
	 */
	public static void setSocksProxyIfNeeded(ProxySettings settings) {
		if (settings.isUseProxy() && !HTTP_CONNECT.equals(settings.getType())) {
			System.setProperty("socksProxyHost", settings.getHost());
			System.setProperty("socksProxyPort", String.valueOf(settings.getPort()));
			// Credentials are set only for a non-empty user name; otherwise only host and port are
			// set.
			if (settings.getUsername() != null && !settings.getUsername().isEmpty()) {
				System.setProperty("java.net.socks.username", settings.getUsername());
				System.setProperty("java.net.socks.password", settings.getPassword());
			}
		}
	}

	public static void clearSocksProxyProperties() {
		System.clearProperty("socksProxyHost");
		System.clearProperty("socksProxyPort");
		System.clearProperty("java.net.socks.username");
		System.clearProperty("java.net.socks.password");
	}

	/**
	 * encrypt and decrypt both build the Encrypter this way on each call, with the first argument
	 * derived from the user.name system property and the second from a fixed string, both through
	 * trimStringToLength16.
	 */
	private static Encrypter encrypter() {
		String key = Encrypter.trimStringToLength16(System.getProperty("user.name"), "pRx7");
		return new Encrypter(key, Encrypter.trimStringToLength16("proxy", "vK2q"));
	}

	private static String encrypt(String password) {
		try {
			return Base64.getEncoder().encodeToString(encrypter().encrypt(password.getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			logger.error("Proxy password could not be stored", e);
			return "";
		}
	}

	/**
	 * An empty stored value, the default in getProxySettings, means no password and skips
	 * decryption.
	 */
	private static String decrypt(String stored) {
		if (stored.isEmpty()) {
			return "";
		}
		try {
			return new String(encrypter().decrypt(Base64.getDecoder().decode(stored)), StandardCharsets.UTF_8);
		} catch (IOException | IllegalArgumentException e) {
			logger.error("Stored proxy password could not be read", e);
			return "";
		}
	}
}
