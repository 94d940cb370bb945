package com.tormevia.whistle.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads the picture whose URL the ImageView holds in its tag and shows it there.
 */
public class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {

	private ImageView imageView;
	private String url;

	public DownloadImageTask(Context context, ImageView imageView) {
		this.imageView = imageView;
		this.url = (String) imageView.getTag();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		if (url == null)
			return null;
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			Log.e("DownloadImageTask", "Could not load " + url, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A recycled row may have been bound to another URL meanwhile
		if (bitmap != null && url.equals(imageView.getTag()))
			imageView.setImageBitmap(bitmap);
	}
}
