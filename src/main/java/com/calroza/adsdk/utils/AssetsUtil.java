/*
 * Reads files bundled in the app's assets. It can copy one to a directory on disk, read one as
 * GB2312 text, or decode one into a Bitmap or Drawable scaled as 480-dpi artwork. A single lazily
 * built instance keeps the Context from the first getInstance call, and every method except
 * copyFilesFassets opens assets through that stored context.
 */
package com.calroza.adsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtil {

	private static AssetsUtil instance = null;
	/**
	 * Not synchronized; once the instance exists, later calls return it and their Context argument
	 * is not used.
	 */
	public static AssetsUtil getInstance(Context pContext) {
		if (null == instance)
			instance = new AssetsUtil(pContext);
		return instance;
	}

	private Context context = null;

	private AssetsUtil(Context pContext) {
		this.context = pContext;
	}

	/**
	 * Uses the context passed here, not the stored one. It writes to copypath/assetsfilesname in 1
	 * KB chunks, and that directory must already exist. Failures are only printed, so a partial
	 * file can be left behind.
	 */
	public void copyFilesFassets(Context context, String assetsfilesname,
			String copypath) {
		try (InputStream is = context.getAssets().open(assetsfilesname);
				FileOutputStream fos = new FileOutputStream(new File(copypath,
						assetsfilesname))) {
			byte[] buffer = new byte[1024];
			int byteCount = 0;
			while ((byteCount = is.read(buffer)) != -1) {
				fos.write(buffer, 0, byteCount);
			}
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String readAssertText(String filename) {
		String text = "";
		try {
			InputStream fin = context.getAssets().open(filename);
			// The buffer is sized from available() and filled with a single read. On an I/O error
			// the empty string from above is returned.
			byte[] buffer = new byte[fin.available()];
			fin.read(buffer);
			fin.close();
				text = new String(buffer, "GB2312");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text;
	}

	public Bitmap getBitmap(String pFileName)
	{
		InputStream is = null;
		Bitmap bmp = null;
		try {
			is = context.getAssets().open(pFileName);
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// DENSITY_XXHIGH (480) makes the bitmap be scaled as if it were authored for that dpi when drawn.
		// A missing asset gives null.
		if (bmp != null)
			bmp.setDensity(DisplayMetrics.DENSITY_XXHIGH);
		return bmp;
	}
	
	
	public Drawable getDrawable(String pFileName)
	{
		InputStream is = null;
		try {
			is = context.getAssets().open(pFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With null Resources no display density is applied here, so the density comes from
		// setTargetDensity below.
		BitmapDrawable drawable = new BitmapDrawable(null, is);
		try {
			if (is != null)
				is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// This scales the drawable as an XXHIGH (480 dpi) source, like getBitmap.
		drawable.setTargetDensity(DisplayMetrics.DENSITY_XXHIGH);
		return drawable;
	}
	
}
