package com.torbera.JavaOne.data;

import android.graphics.Bitmap;

import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Specialized subclass for decoding and encoding a bitmap image
 */
public class AsyncImageResponse extends DataServerResponse
{
	private static final long serialVersionUID = 3808390070766741313L;

	/**
	 * Bitmap is not serializable, so the image is transient; writeObject re-encodes it into
	 * rawResponse and readObject decodes it again.
	 */
	protected transient Bitmap parsedImage;
	protected boolean parsed;


	public AsyncImageResponse(DataServerRequest dsRequest)
	{
		cacheCategory = dsRequest.getScreenID();
		cacheKey = dsRequest.getMessageDigest();
		requestService = dsRequest.getService();
		parsed = false;
	}


	/** Re-decodes the stored raw bytes into a bitmap, using the stored compressed flag */
	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException
	{
		// After the default fields are restored, rawResponse holds either the original download or
		// the JPEG bytes written by writeObject. A null or empty array leaves parsedImage null.
		in.defaultReadObject();
		if(rawResponse != null && rawResponse.length > 0)
		{
			// A successful setResponse sets parsed back to true; if decoding throws an IOException
			// it stays false.
			parsed = false;
			setResponse(new ByteArrayInputStream(rawResponse), rawResponse.length, isRawResponseCompressed);
		}
	}


	/** Ensures that we store a byte array instead of a non-serializable bitmap object */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		if(parsed && parsedImage != null)
		{
			//Image wasn't a serializable object. Convert it to byte array for cache persistance
			ByteArrayOutputStream newRaw = new ByteArrayOutputStream();
			// JPEG at quality 100, the highest setting, is still lossy. The result is never
			// gzipped, which is why the compressed flag is cleared below.
			parsedImage.compress(Bitmap.CompressFormat.JPEG, 100, newRaw);
			rawResponse = newRaw.toByteArray();
			// This also changes the live object: it keeps the JPEG bytes in rawResponse with
			// parsed false, while parsedImage is still set.
			parsed = false;
			isRawResponseCompressed = false;
		}
		out.defaultWriteObject();
	}


	/** Decodes the (optionally gzip-compressed) stream into a bitmap
	 * @param response
	 * @param contentLength
	 * @param isCompressed
	 * @see com.torbera.JavaOne.data.DataServerResponse#setResponse(java.io.InputStream, int, boolean) */
	@Override
	public void setResponse(InputStream response, int contentLength, boolean isCompressed)
	{
		//capture the isCompressed flag so the raw bytes can be decoded correctly later
		isRawResponseCompressed = isCompressed;
		try
		{
			if(isCompressed)
			{
				response = new GZIPInputStream(response);
			}
			//read the raw binary image data from stream
			BufferedInputStream strmToread = new BufferedInputStream(response, contentLength);
            try
            {
				byte[] imageBytes = Utilities.readDataFromStream(strmToread, contentLength);
				parsedImage = Utilities.decodeImage(imageBytes);
            }
            catch (OutOfMemoryError e)
            {
            	//request garbage collection to reduce memory usage.
            	System.gc();
            	// The shared error bitmap stands in for the image, so the receiver still gets a
            	// drawable result and parsed is still set.
            	parsedImage = StyleFactory.getErrorBitmap();
            	PyxisLog.d("Pyxis", "Caught OutOfMemoryError when trying to parse an image from a response.");
			}
			parsed = true;//needed by the receiver
			rawResponse = null;//clear the bytes so as not to waste memory
		}
		catch(IOException e)
		{
			PyxisLog.d("Pyxis", "Error parsing image response", e);
			setError(new ErrorMessage(-1, e.toString()));
		}
	}


	/**
	 * 
	 * @return the decoded bitmap*/
	public Bitmap getBitmap()
	{
		return parsedImage;
	}

}
