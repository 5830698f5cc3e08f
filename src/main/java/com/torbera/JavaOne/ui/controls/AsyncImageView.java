package com.torbera.JavaOne.ui.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.widget.ImageView;

import com.torbera.JavaOne.communications.ICommunicable;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.AsyncImageResponse;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.IListRow;
import com.torbera.JavaOne.ui.views.ListGridView;
import com.torbera.JavaOne.util.PyxisLog;

/**
 * An image of a list row (a carousel item), given as a bitmap or loaded from a URL through the
 * data server. With reflection on, a faded mirror image is drawn below the image. As a row of its
 * list, a tap on it drills down into its data row.
 */
public class AsyncImageView extends ImageView implements ICommunicable, IListRow
{
	/** The reflection is this fraction of the image height */
	private static final float REFLECTION_RATIO = 0.5f;

	private final BaseActivity activity;
	private final ListGridView listGridView;
	private IDataTableRow dataRow;
	private boolean reflection;

	/** The URL whose image is awaited; a reply for another URL is dropped */
	private String imageUrl;

	public AsyncImageView(BaseActivity activity, ListGridView listGridView)
	{
		super(activity);
		this.activity = activity;
		this.listGridView = listGridView;
	}

	public IDataTableRow getDataRow()
	{
		return dataRow;
	}

	public ListGridView getListView()
	{
		return listGridView;
	}

	public ViewConfig getViewConfig()
	{
		return listGridView.getCurrentViewConfig();
	}

	public Screen getScreenConfig()
	{
		return listGridView.getScreenConfig();
	}

	public void setDataRow(IDataTableRow dataRow)
	{
		this.dataRow = dataRow;
	}

	public void setReflection(boolean reflection)
	{
		this.reflection = reflection;
	}

	/**
	 * Shows the bitmap, with its reflection if set; null clears the image. A pending URL load is
	 * dropped.
	 */
	public void setValueAsBitmap(Bitmap bitmap)
	{
		imageUrl = null;
		showBitmap(bitmap);
	}

	private void showBitmap(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			setImageDrawable(null);
		}
		else
		{
			setImageBitmap(reflection ? withReflection(bitmap) : bitmap);
		}
	}

	/**
	 * Requests the image at the URL from the data server; it is shown when it arrives.
	 */
	public void setImageUrl(String url)
	{
		imageUrl = url;
		DataServer.Instance().requestAsyncImage(url, Enums.ECacheType.INTEL_REFRESH_NO_UI, false, this);
	}

	/** The view is done with once its list is disposed. */
	public boolean isDisposed()
	{
		return (listGridView != null) && listGridView.isDisposed();
	}

	public void onDataResponseSuccess(MessageEnvelope envelope)
	{
		final String requestedUrl = imageUrl;
		DataServerResponse response = envelope.getDataServerResponse();
		if ((requestedUrl == null) || !(response instanceof AsyncImageResponse) || (response.getError() != null))
		{
			return;
		}
		final Bitmap bitmap = ((AsyncImageResponse) response).getBitmap();
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Shown only if no other image was asked for meanwhile.
				if (requestedUrl.equals(imageUrl))
				{
					showBitmap(bitmap);
				}
			}
		});
	}

	public void onDataResponseError(MessageEnvelope envelope)
	{
		PyxisLog.w("Pyxis", "Could not load image " + imageUrl);
	}

	/**
	 * @return the bitmap with a mirrored copy of its lower part below it, fading out downwards
	 */
	private static Bitmap withReflection(Bitmap original)
	{
		int width = original.getWidth();
		int height = original.getHeight();
		int reflectionHeight = (int) (height * REFLECTION_RATIO);
		if (reflectionHeight < 1)
		{
			return original;
		}

		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap mirrored = Bitmap.createBitmap(original, 0, height - reflectionHeight, width, reflectionHeight, flip, false);

		Bitmap result = Bitmap.createBitmap(width, height + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(mirrored, 0, height, null);

		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height, 0, height + reflectionHeight,
				0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, height + reflectionHeight, fade);
		return result;
	}
}
