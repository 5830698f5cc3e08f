/*
 * Checks that an encrypted FileSystemCacheMap writes an item to a file in the app's cache
 * directory that holds no plain copy of the value, and that a new map reads it back only while the
 * device id used for writing is set.
 */
package com.torbera.JavaOne.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.controller.AppController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileSystemCacheMapTest
{
	/** An encrypted cache keeps no plain text on disk and reads back only under the device id that wrote it. */
	@Test
	public void encryptedItemsReadBackOnlyUnderTheDeviceIdThatWroteThem() throws IOException
	{
		Application app = RuntimeEnvironment.getApplication();
		AppController.getInstance().init(app);
		Device.getInstance().overrideDeviceIDValue("device-1");
		new FileSystemCacheMap<String, String>("responses", true).put("k1", "a cached response");

		// The map's name is the folder and the key is the file name, so the item is stored at
		// cacheDir/responses/k1.
		byte[] file = Files.readAllBytes(new File(app.getCacheDir(), "responses/k1").toPath());
		// ISO-8859-1 turns each byte into one char, so any plain copy of the text in the file
		// would show up in the string.
		assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("a cached response"));
		assertEquals("a cached response", new FileSystemCacheMap<String, String>("responses", true).get("k1"));

		Device.getInstance().overrideDeviceIDValue("device-2");
		// A fresh map under another device id gives null for the key, not the text and not an
		// error.
		assertNull(new FileSystemCacheMap<String, String>("responses", true).get("k1"));
	}
}
