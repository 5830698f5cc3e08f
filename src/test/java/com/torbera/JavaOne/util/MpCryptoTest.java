package com.torbera.JavaOne.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class MpCryptoTest
{
	@Test
	public void cacheStreamsRoundTripOnlyWithTheSameDeviceId() throws IOException
	{
		byte[] plain = "a cached response, long enough to span several AES blocks".getBytes("UTF-8");
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		OutputStream out = new CipherOutputStream(sink, new mpCrypto("device-1").getEncryptor());
		out.write(plain);
		out.close();
		byte[] sealed = sink.toByteArray();
		assertFalse(Arrays.equals(plain, Arrays.copyOf(sealed, plain.length)));

		// a new instance with the same id reads it back
		assertArrayEquals(plain, readAll(sealed, new mpCrypto("device-1")));

		// another device id does not: a padding error, or other bytes
		byte[] wrong;
		try {
			wrong = readAll(sealed, new mpCrypto("device-2"));
		} catch (IOException e) {
			wrong = null;
		}
		assertFalse(Arrays.equals(plain, wrong));
	}

	private static byte[] readAll(byte[] sealed, mpCrypto crypto) throws IOException
	{
		InputStream in = new CipherInputStream(new ByteArrayInputStream(sealed), crypto.getDecryptor());
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buffer = new byte[64];
		int n;
		while ((n = in.read(buffer)) != -1) {
			read.write(buffer, 0, n);
		}
		in.close();
		return read.toByteArray();
	}
}
