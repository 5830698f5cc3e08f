package com.torbera.JavaOne.data;

import android.graphics.Bitmap;

import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The answer to a graph view's request (isImage): the server draws the chart at the view's size
 * and sends the picture itself. An empty body gives no bitmap (the view shows its empty-data
 * text); a body that is no picture but mpData XML is read for the server's error. The picture's
 * bytes are kept so a cached response can be stored and decoded again.
 */
public class ImageResponse extends DataServerResponse
{
	private static final long serialVersionUID = 6180521877380734286L;

	private transient Bitmap bitmap;

	public ImageResponse(DataServerRequest dsRequest)
	{
		cacheCategory = dsRequest.getScreenID();
		cacheKey = dsRequest.getMessageDigest();
		cachePolicy = dsRequest.getCachePolicy();
		requestService = dsRequest.getService();
		requestParams.putAll(dsRequest.getUnfilteredParameters());
		requestHeaders.putAll(dsRequest.getUnfilteredHeaders());
		sharedDataRequest = dsRequest.isSharedDataRequest();
	}

	@Override
	public void setResponse(InputStream respStream, int length, boolean isCompressed)
	{
		try {
			InputStream in = isCompressed ? new GZIPInputStream(respStream) : respStream;
			rawResponse = readFully(in);
			isRawResponseCompressed = false;
		} catch (IOException e) {
			PyxisLog.d("Pyxis", "Error reading image response", e);
			setError(new ErrorMessage(-1, e.toString()));
			return;
		}
		bitmap = decode();
		if (bitmap == null && rawResponse.length > 0 && rawResponse[0] == '<') {
			parseResponse(new ByteArrayInputStream(rawResponse), rawResponse.length);
		}
	}

	/** The picture, decoded again from the kept bytes after the response was stored. */
	public Bitmap getBitmap()
	{
		if (bitmap == null) {
			bitmap = decode();
		}
		return bitmap;
	}

	private Bitmap decode()
	{
		return (rawResponse == null || rawResponse.length == 0) ? null : Utilities.decodeImage(rawResponse);
	}
}
