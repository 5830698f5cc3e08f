package com.torbera.JavaOne.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers for the encrypted on-disk cache (FileSystemCacheMap wraps its file streams in them).
 * AES-128/CBC/PKCS5: the key and the IV are both derived from the key text (the device id) with
 * SHA-256, as the streams carry no IV of their own. So a file is readable only with the same key
 * text; another key fails to decrypt (a padding error, or bytes that do not deserialize).
 */
public class mpCrypto
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public mpCrypto(String keyText)
	{
		byte[] digest = sha256("mpCrypto:" + (keyText == null ? "" : keyText));
		byte[] keyBytes = new byte[16];
		byte[] ivBytes = new byte[16];
		System.arraycopy(digest, 0, keyBytes, 0, 16);
		System.arraycopy(digest, 16, ivBytes, 0, 16);
		key = new SecretKeySpec(keyBytes, "AES");
		iv = new IvParameterSpec(ivBytes);
	}

	/** A new cipher, ready to encrypt one stream. */
	public Cipher getEncryptor()
	{
		return newCipher(Cipher.ENCRYPT_MODE);
	}

	/** A new cipher, ready to decrypt one stream. */
	public Cipher getDecryptor()
	{
		return newCipher(Cipher.DECRYPT_MODE);
	}

	private Cipher newCipher(int mode)
	{
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key, iv);
			return cipher;
		} catch (GeneralSecurityException e) {
			// AES/CBC/PKCS5Padding is on every Android and Java platform
			throw new IllegalStateException("Cache cipher unavailable", e);
		}
	}

	private static byte[] sha256(String text)
	{
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
