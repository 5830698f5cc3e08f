package com.torbera.JavaOne.ui.views;

/**
 * Content of a graph view: a {@link GraphImageView} showing the image the server draws for the
 * view's data. Data-request state is the image view's own, and disposing the wrapper disposes it.
 */
public class ImageContentViewWrapper extends ContentViewWrapper
{
	private GraphImageView imageView;

	public ImageContentViewWrapper(GraphImageView view)
	{
		super(view);
		this.imageView = view;
	}

	@Override
	public boolean isGraphView()
	{
		return true;
	}

	@Override
	public boolean isDataRequested()
	{
		return imageView != null && imageView.isDataRequested();
	}

	@Override
	public void setDataRequested(boolean dataRequested)
	{
		super.setDataRequested(dataRequested);
		if (imageView != null)
		{
			imageView.setDataRequested(dataRequested);
		}
	}

	@Override
	public synchronized void dispose()
	{
		if (imageView != null)
		{
			imageView.setImageDrawable(null);
			imageView.dispose();
		}
		imageView = null;
		super.dispose();
	}
}
