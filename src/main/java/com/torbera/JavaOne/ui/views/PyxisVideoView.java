package com.torbera.JavaOne.ui.views;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.util.PyxisLog;

/**
 * Video player of a video screen: plays a URL with the standard media controls and shows
 * the header text, when there is one, as the activity's title while playing.
 */
public class PyxisVideoView extends VideoView
{
	private final BaseActivity activity;
	private String url;

	public PyxisVideoView(BaseActivity activity)
	{
		super(activity);
		this.activity = activity;
		MediaController controller = new MediaController(activity);
		controller.setAnchorView(this);
		setMediaController(controller);
		setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer player)
			{
				start();
			}
		});
		setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer player, int what, int extra)
			{
				PyxisLog.e("Pyxis", "Unable to play video " + PyxisVideoView.this.url + " (" + what + "," + extra + ")");
				return false;
			}
		});
	}

	/** Starts playing the URL (once it is prepared); a new URL replaces the one playing. */
	public void setUrl(String url, String headerText)
	{
		if (url == null || url.equals(this.url))
		{
			return;
		}
		this.url = url;
		if (headerText != null && headerText.length() > 0)
		{
			activity.setTitle(headerText);
		}
		setVideoURI(Uri.parse(url));
		requestFocus();
	}
}
