/*
 * Static helpers for Android bitmaps. They read image bounds or downsampled copies from files,
 * decode with EXIF rotation, composite, scale, add a background, and write PNG or JPEG. They also
 * compress to a byte budget, detect the file type from its header, and convert to and from Base64.
 * Most file-reading methods catch exceptions and return null or a default, so callers must check
 * results. No state is kept between calls.
 */
package com.calroza.adsdk.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class BitmapUtils {

	/**
	 * 获取压缩的options
	 *
	 * @param pFileName
	 *            文件名（全称）
	 * @return 图片的option
	 */
	public static BitmapFactory.Options getOptions(String pFileName) {
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// No pixels are decoded; callers read the size from outWidth and outHeight of the returned
		// options.
		opts.inJustDecodeBounds = true;

		try {
			BitmapFactory.decodeFile(pFileName, opts);
		} catch (Exception e) {
		}

		return opts;
	}

	/**
	 * 把原图片等比缩小一定比例
	 *
	 * @param pFileName
	 *            原图片的全名
	 * @param pRequestWidth
	 *            新图片的宽度
	 * @param pRequestHeight
	 *            新图片的高度
	 * @return 缩小后的图片
	 */
	public static Bitmap getThumBitmap(String pFileName, float pRequestWidth,
			float pRequestHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This bounds-only pass returns null and only fills outWidth and outHeight.
		Bitmap bitmap = BitmapFactory.decodeFile(pFileName, opts);

		// Calculate inSampleSize
		opts.inJustDecodeBounds = false;
		// Both ratios are truncated and the smaller one is used, so neither side is reduced below
		// the requested size. For example, 4000x3000 requested at 1000x1000 gives widthRatio 4,
		// heightRatio 3 and inSampleSize 3.
		int heightRatio = (int) ((float) opts.outHeight / pRequestHeight);
		int widthRatio = (int) ((float) opts.outWidth / pRequestWidth);
		opts.inSampleSize = widthRatio > heightRatio ? heightRatio : widthRatio;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inPurgeable = true;

		// Decode bitmap with inSampleSize set
		try {
			FileInputStream fis = new FileInputStream(pFileName);
			// A decode failure leaves bitmap null, and null is returned.
			bitmap = BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
		} catch (Exception e) {
		}

		return bitmap;
	}

	/**
	 * 混合两张图片
	 *
	 * @param pSrc
	 *            原图
	 * @param pDst
	 *            目标图
	 * @param pLocationPoint
	 *            目标图混在原图上的位置
	 * @return 混合之后的图片
	 */
	public static Bitmap mixtureBitmap(Bitmap pSrc, Bitmap pDst,
			PointF pLocationPoint) {
		if (pSrc == null) {
			return null;
		}

		Bitmap ret = null;
		// A null overlay or point gives null, not a copy of pSrc. The result has pSrc's size, so
		// any part of pDst outside it is clipped.
		if (pDst != null && pLocationPoint != null) {
			int width = pSrc.getWidth();
			int height = pSrc.getHeight();

			ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(ret);
			canvas.drawBitmap(pSrc, 0, 0, null);
			canvas.drawBitmap(pDst, pLocationPoint.x, pLocationPoint.y, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}

		return ret;
	}

	/**
	 * 解码文件（bitmap虚拟机回收）
	 *
	 * @param pSrcFileName
	 *            文件名
	 * @return bitmap对象
	 */
	public static Bitmap decodeFile(String pSrcFileName) {
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		FileInputStream fis = null;
		try {
			// Decodes at full resolution. The stream is closed in finally even when decoding
			// throws.
			fis = new FileInputStream(pSrcFileName);

			bitmap = BitmapFactory.decodeStream(fis, null, opt);
		} catch (Exception e) {
		} finally {
			try {
				if (null != fis) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	/**
	 * 解码文件，并按照EXIF信息旋转
	 *
	 * @param pSrcFileName
	 *            文件名
	 * @param pMinWidth
	 *            未使用
	 * @return bitmap对象
	 */
	public static Bitmap decodeFile(String pSrcFileName, int pMinWidth) {
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try {
			FileInputStream in = new FileInputStream(pSrcFileName);
			bitmap = BitmapFactory.decodeStream(in, null, opt);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After decoding, the EXIF orientation of the same file decides whether the result is
		// turned by 90, 180 or 270 degrees.
		int degree = readPictureDegree(pSrcFileName);
		if (0 != degree) {
			bitmap = rotateBitmap(bitmap, degree);
		}

		return bitmap;
	}

	/**
	 * 旋转图片
	 *
	 * @param pBitmap
	 *            要旋转的图片
	 * @param degree
	 *            旋转角度
	 */
	public static Bitmap rotateBitmap(Bitmap pBitmap, int degree) {
		Bitmap bitmap = pBitmap;
		// With degree 0 the same instance is returned. Otherwise a new bitmap is made, so turning
		// a 400x300 image by 90 degrees yields 300x400.
		if (0 != degree) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			bitmap = Bitmap.createBitmap(pBitmap, 0, 0, pBitmap.getWidth(),
					pBitmap.getHeight(), matrix, false);
		}
		return bitmap;
	}

	/**
	 * 读取图片的旋转的角度
	 *
	 * @param path
	 *            图片绝对路径
	 * @return 图片的旋转角度
	 */
	public static int readPictureDegree(String path) {
		if (null == path) {
			return 0;
		}
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations are mapped. Flipped or transposed orientations and
			// read errors all give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
		return degree;
	}

	/**
	 * 缩放图片
	 * <p>
	 * 按比例缩放到指定尺寸之内;比例为1时不做处理
	 * </p>
	 *
	 * @param pOriginal
	 *            原图
	 * @param pOverWidth
	 *            边框宽度，单位：像素
	 * @param pOverHeight
	 *            边框高度，单位：像素
	 * @return 缩放后的图片
	 */
	public static Bitmap zoomImage(Bitmap pOriginal, float pOverWidth,
			float pOverHeight) {
		if (pOriginal == null)
			return null;

		Bitmap ret = null;

		int width = pOriginal.getWidth();
		int height = pOriginal.getHeight();

		float scale;
		float scaleWidth = pOverWidth / width;
		float scaleHeight = pOverHeight / height;
		// The smaller factor keeps the whole image inside the box. For 800x400 into 400x400,
		// scaleWidth is 0.5 and scaleHeight is 1, so the result is 400x200. Images smaller than
		// the box are scaled up.
		scale = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
		// Only an exact factor of 1 returns the input instance; any other factor gives a new
		// bitmap.
		if (scale == 1)
			return pOriginal;

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		ret = Bitmap.createBitmap(pOriginal, 0, 0, width, height, matrix, true);

		return ret;
	}

	/**
	 * 把图片写入硬盘png
	 *
	 * @param pBitmap
	 *            要写入的图片
	 * @param pPath
	 *            写入图片的全路径
	 */
	public static void write(Bitmap pBitmap, String pPath) {
		try {
			FileOutputStream out = new FileOutputStream(pPath);
			// PNG is lossless, so the quality value has no effect; write errors are silently
			// ignored.
			pBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

			out.flush();
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 把图片写入硬盘jpg
	 *
	 * @param pBitmap
	 *            要写入的图片
	 * @param pPath
	 *            写入图片的全路径
	 */
	public static void writeJpg(Bitmap pBitmap, String pPath) {
		try {
			FileOutputStream out = new FileOutputStream(pPath);
			// JPEG has no alpha channel, so transparent areas are written opaque.
			pBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

			out.flush();
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 图片增加背景色
	 *
	 * @param color
	 *            背景颜色
	 * @param pSource
	 *            原图
	 * @return 增加背景颜色后的图片
	 */
	public static Bitmap drawBg4Bitmap(int color, Bitmap pSource) {
		Paint paint = new Paint();
		paint.setColor(color);

		Bitmap ret = Bitmap.createBitmap(pSource.getWidth(),
				pSource.getHeight(), pSource.getConfig());
		Canvas canvas = new Canvas(ret);
		// The color fills the whole area first and the source is drawn over it, so transparent
		// pixels show the color.
		canvas.drawRect(0, 0, pSource.getWidth(), pSource.getHeight(), paint);
		canvas.drawBitmap(pSource, 0, 0, paint);

		return ret;
	}

	/**
	 * 压缩图片
	 *
	 * @param bitmap
	 *            原图
	 * @param size
	 *            压缩后的大小
	 * @return 压缩后的图片
	 */
	public static Bitmap compress(Bitmap bitmap, int size) {
		int options = 100;
		ByteArrayOutputStream baos = null;
		byte[] content = null;
		try {
			int stat = 1;
			// Re-encodes as JPEG starting at quality 100 and lowers the quality by one until the
			// bytes fit within size. For example, if quality 100 gives 120000 bytes and size is
			// 100000, quality keeps dropping until the output is 100000 bytes or less.
			while (stat == 1) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
				content = baos.toByteArray();
				if (content.length > size) {
					options--;
					stat = 1;
				} else {
					stat = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != baos) {
					baos.close();
				}
			} catch (Exception e) {
			}
		}
		// The last encoding is decoded back, so the bitmap keeps its dimensions and only loses
		// detail. If even quality 0 is too large, the call with quality -1 throws, and the last
		// oversized encoding is what gets decoded.
		return BitmapFactory.decodeByteArray(content, 0, content.length);
	}

	public static enum ImageType {
		GIF, JPG, PNG
	}

	/**
	 * 判断图片类型
	 *
	 * @param path
	 *            图片的绝对路径
	 * @return 图片类型的序号
	 */
	public static int checkImageType(String path) {
		// GIF is the default result for an empty path, a read error or an unrecognized header.
		int type = ImageType.GIF.ordinal();
		if (TextUtils.isEmpty(path)) {
			return type;
		}
		FileInputStream in = null;
		ByteArrayInputStream bais = null;
		String first_str_upper = "";
		try {
			in = new FileInputStream(path);
			// At most the first 10 bytes are read.
			byte[] buffer = new byte[Math.min(in.available(), 10)];
			in.read(buffer);
			// Only the header is read as text, where GIF starts with "GIF", PNG has "PNG" at 1 and
			// JPEG starts with FF D8 ("JFIF" at 6 when it has that marker). It is searched in the
			// order gif, jfif/jpg, png, and the first hit wins.
			String tmp = new String(buffer, "ISO-8859-1");

			if (tmp.toLowerCase().contains("gif")) {
				type = ImageType.GIF.ordinal();
			} else if (tmp.toLowerCase().contains("jfif") || tmp.toLowerCase().contains("jpg") || tmp.startsWith("\u00ff\u00d8")) {
				type = ImageType.JPG.ordinal();
			} else if (tmp.toLowerCase().contains("png")) {
				type = ImageType.PNG.ordinal();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != in) {
					in.close();
				}
				if (null != bais) {
					bais.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return type;
	}

	/**
	 * 通过路径获取图片编码
	 */
	public static String imgToBase64(String pImgPath) {
		// An undecodable file gives a null bitmap, and the overload below turns that into a null
		// result.
		Bitmap bitmap = BitmapUtils.decodeFile(pImgPath);
		return imgToBase64(bitmap);
	}

	/**
	 * 图片转换成字符串
	 *
	 * @param bitmap
	 *            待转换图片
	 * @return 编码字符串，失败时为null
	 */
	public static String imgToBase64(Bitmap bitmap) {
		String result = null;
		ByteArrayOutputStream out = null;
		byte[] bytes;
		try {
			out = new ByteArrayOutputStream();
			// Always JPEG at quality 100, so alpha is lost. Base64.DEFAULT also inserts line
			// breaks in the output.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();

			bytes = out.toByteArray();
			result = Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (Exception e) {
			result = null;
		} finally {
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 字符串转换成图片
	 *
	 * @param imgStr
	 *            Base64编码字符串
	 * @return 解码后的图片
	 */
	public static Bitmap base64ToBitmap(String imgStr) {
		// Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
		// returns null for bytes that are not an image.
		byte[] imageByte = Base64.decode(imgStr, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
	}
}
