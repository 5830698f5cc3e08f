package com.torbera.JavaOne.common;

import android.util.Base64;

import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.util.PyxisLog;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts: saved preferences (encrypt(String) / decrypt), and values sent to the
 * server (encrypt(String, true)): the login password and text controls with input mask 13-16.
 * <p>
 * Values kept on the device are keyed by the device id. Values for the server are keyed by the
 * Application ID setting, which the server knows (the login sends it as AppID).
 * <p>
 * Scheme, for the server's side: k = SHA-256("JavaOne.Encrypt:" + key text); the AES-128 key is
 * k[0..16) and the HMAC-SHA256 key k[16..32). The IV is the first 16 bytes of
 * HMAC-SHA256(mac key, UTF-8 text); the result is Base64(IV || AES/CBC/PKCS5(text)). The same text
 * under the same key always gives the same result (the login's local-auth cache key includes the
 * encrypted password), and decrypting checks the IV again, so a wrong key is detected.
 */
public class Encrypt
{
	private static final String KEY_PREFIX = "JavaOne.Encrypt:";
	private static final int IV_LENGTH = 16;

	private static Encrypt instance;

	public static synchronized Encrypt getInstance()
	{
		if (instance == null) {
			instance = new Encrypt();
		}
		return instance;
	}

	/**
	 * Encrypts a value kept on the device.
	 */
	public String encrypt(String value)
	{
		return encrypt(value, false);
	}

	/**
	 * @param forServer true for a value sent to the server, false for one kept on the device
	 * @return the Base64 text; null and "" are returned as they are
	 */
	public String encrypt(String value, boolean forServer)
	{
		if (value == null || value.length() == 0) {
			return value;
		}
		try {
			byte[][] keys = keys(forServer ? serverKeyText() : deviceKeyText());
			byte[] plain = value.getBytes("UTF-8");
			byte[] iv = syntheticIv(keys[1], plain);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, keys[0], iv).doFinal(plain);
			byte[] out = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption unavailable", e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decrypts a value that encrypt(String) made on this device. A value that does not decrypt
	 * under this key (another key, or not encrypted at all) is returned unchanged, which
	 * AppPreferences checks for.
	 */
	public String decrypt(String value)
	{
		if (value == null || value.length() == 0) {
			return value;
		}
		try {
			byte[] data = Base64.decode(value, Base64.DEFAULT);
			if (data.length <= IV_LENGTH) {
				return value;
			}
			byte[][] keys = keys(deviceKeyText());
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(data, 0, iv, 0, IV_LENGTH);
			byte[] plain = cipher(Cipher.DECRYPT_MODE, keys[0], iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			if (!MessageDigest.isEqual(iv, syntheticIv(keys[1], plain))) {
				return value;
			}
			return new String(plain, "UTF-8");
		} catch (IllegalArgumentException e) {
			return value; // not Base64
		} catch (GeneralSecurityException e) {
			return value; // wrong key or not ours: bad padding
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String deviceKeyText()
	{
		return Device.getInstance().getDeviceId();
	}

	private String serverKeyText()
	{
		String appID = BaseConfig.getAppID();
		if (appID == null) {
			PyxisLog.w("Pyxis", "No Application ID set; encrypting for the server with an empty key.");
			appID = "";
		}
		return appID;
	}

	/** @return {AES key, HMAC key} */
	private static byte[][] keys(String keyText) throws GeneralSecurityException, UnsupportedEncodingException
	{
		byte[] k = MessageDigest.getInstance("SHA-256").digest((KEY_PREFIX + keyText).getBytes("UTF-8"));
		byte[] aes = new byte[16];
		byte[] mac = new byte[16];
		System.arraycopy(k, 0, aes, 0, 16);
		System.arraycopy(k, 16, mac, 0, 16);
		return new byte[][] { aes, mac };
	}

	private static byte[] syntheticIv(byte[] macKey, byte[] plain) throws GeneralSecurityException
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
		byte[] full = mac.doFinal(plain);
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(full, 0, iv, 0, IV_LENGTH);
		return iv;
	}

	private static Cipher cipher(int mode, byte[] aesKey, byte[] iv) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
