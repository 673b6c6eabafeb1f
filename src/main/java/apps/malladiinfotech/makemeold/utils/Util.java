/*
 * Static helpers for loading, rotating, cropping, scaling and saving bitmaps in the app's
 * external-storage folders, plus Play Store links, a cached interstitial ad and a connectivity
 * check. The bitmap transforms share one rule: when they succeed, they recycle the input and
 * return a new bitmap, so callers must keep only the returned reference. DecodeFileToBitmap
 * decodes at reduced colour depth and then applies the EXIF rotation through changeOrientation.
 * saveBitmapToFile creates its target folder and marks the three known folders with .nomedia. Disk
 * helpers check isMounted first.
 */
package apps.malladiinfotech.makemeold.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Util {
	/**
	 * Each folder path ends with a slash so file names can be appended directly, and
	 * saveBitmapToFile compares against these exact strings to decide on the .nomedia marker.
	 */
	public static final String temppath = Environment
			.getExternalStorageDirectory()
			+ "/Android/data/apps.malladiinfotech.makemeold/temp/";
	public static final String filespath = Environment
			.getExternalStorageDirectory()
			+ "/Android/data/apps.malladiinfotech.makemeold/files/";
	public static final String thumbspath = Environment
			.getExternalStorageDirectory()
			+ "/Android/data/apps.malladiinfotech.makemeold/thumbs/";
	public static String noNetWork = "No Internet Available,Please Try again Later";
	/**
	 * The local variable of the same name in DecodeFileToBitmap shadows this field, so decoding
	 * does not set it.
	 */
	public static Bitmap bitmap;
	/**
	 * One ad object shared by every getAd caller; it is replaced only when none exists yet or a
	 * fresh one is requested.
	 */
	private static InterstitialAd mInterstitialAd;
	private static String ad_mob_id = "ca-app-pub-0000000000000000/0000000000";
	String[] EXTENSIONS = new String[] { "jpg", "png", "bmp" };

	public static String getStartImageName() {
		return "start.png";
	}

	public static String getTempImageName() {
		return "temp.png";
	}

	/**
	 * Rotates about the centre, so 90 degrees on a 400x300 bitmap gives 300x400; zero or null
	 * returns the input untouched. Any Throwable, including OutOfMemoryError, is logged and the
	 * original, still unrecycled, bitmap comes back.
	 */
	public static Bitmap changeOrientation(Bitmap source, int rotate) {
		if (rotate != 0 && source != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(rotate, source.getWidth() / 2.0f,
					source.getHeight() / 2.0f);

			try {
				Bitmap b = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
						source.getHeight(), matrix, true);
				// createBitmap can return the same instance when no change is needed, and
				// recycling it then would destroy the result.
				if (source != b) {
					source.recycle();
					source = b;
				}
			} catch (Throwable t) {
				Log.e("MakeMeOld",
						"We have no memory to rotate. Return the original bitmap.",
						t);
			}
		}
		return source;
	}

	/**
	 * The rectangle must lie inside the source; otherwise createBitmap throws, and that is caught
	 * here, leaving the source returned unchanged.
	 */
	public static Bitmap createBitmap(Bitmap source, int x, int y, int width,
			int height) {
		if (source == null)
			return source;
		try {
			Bitmap b = Bitmap.createBitmap(source, x, y, width, height);
			if (source != b) {
				source.recycle();
				source = b;
			}
		} catch (Throwable t) {
			Log.e("MakeMeOld",
					"We have no memory to crop. Return the original bitmap.", t);
		}
		return source;
	}

	/**
	 * Returns false whenever storage is unmounted, even if the file is present.
	 */
	public static boolean isFileExists(String path) {
		if (isMounted()) {
			File f = new File(path);
			return f.exists();
		}
		return false;
	}

	/**
	 * Read-only media counts as mounted, so reads work, but a later write in saveBitmapToFile can
	 * still fail.
	 */
	public static boolean isMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * The name is a directory; an empty .nomedia file there tells the media scanner to skip it,
	 * and a missing directory just makes the write fail silently.
	 */
	public static void noMediaFileWriter(String name) {
		FileWriter fw;
		try {
			fw = new FileWriter(new File(name, ".nomedia"));
			fw.flush();
			fw.close();
		} catch (IOException e) {
			// ignored: the marker file is optional
		}

	}

	/**
	 * A sample size of 0 is treated by the decoder like 1, meaning full resolution.
	 */
	public static Bitmap DecodeFileToBitmap(String path) throws Exception {
		return DecodeFileToBitmap(path, 0);
	}

	public static Bitmap DecodeFileToBitmap(String path, int scaleFactor)
			throws Exception {
		Log.v("String path", path);
		if (isMounted()) {
			try {
				InputStream fis = new FileInputStream(new File(path));
				InputStream buf = new BufferedInputStream(fis, 1024);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The decoder rounds down to powers of two, so 4 on a 4000x3000 file gives about
				// 1000x750.
				options.inSampleSize = scaleFactor;
				options.inDither = false; // Disable Dithering mode
				// RGB_565 stores 2 bytes per pixel instead of 4, halving memory but dropping
				// alpha.
				options.inPreferredConfig = Bitmap.Config.RGB_565; // Set the bit
																	// at which
																	// we
																	// decoded
																	// the
																	// file to
																	// bitmap.
				Bitmap bitmap = BitmapFactory.decodeStream(buf, null, options);
				fis.close();
				Log.v("bitmap", "" + bitmap);
				buf.close();
				// This reflective read is only logged; the rotation below uses its own
				// ExifInterface.
				Log.v("orientation", "" + getExifOrientation(path));
				ExifInterface exif = new ExifInterface(path);
				int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				// A tag of 270 maps to -90 degrees, the same turn; mirrored or transposed tags
				// fall to default and stay as decoded.
				switch (orient) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					Log.v("Entenred", "90");
					bitmap = changeOrientation(bitmap, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					Log.v("Entenred", "180");
					bitmap = changeOrientation(bitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					Log.v("Entenred", "-90");
					bitmap = changeOrientation(bitmap, -90);
					break;
				default:
					Log.v("Entenred",
							""
									+ exif.getAttributeInt(
											ExifInterface.TAG_ORIENTATION,
											ExifInterface.ORIENTATION_NORMAL));
					break;
				}
				// The bitmap may be null if the decoder could not read the file; changeOrientation
				// passes null through.
				return bitmap;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Read failures are printed and yield null, so callers must check for null as well as
			// catch Exception.
			return null;
		}
		return null;
	}

	/**
	 * Reads the orientation tag through reflection and returns 178 when the lookup fails or the
	 * SDK level is below 5; an IOException from the constructor arrives wrapped in
	 * InvocationTargetException.
	 */
	private static int getExifOrientation(final String filepath)
			throws IOException {
		int result = 178;
		try {
			if (Build.VERSION.SDK_INT >= 5) {
				Class<?> exifClass = Class.forName("android.media.ExifInterface");

				Object exif = exifClass.getConstructor(String.class).newInstance(
						filepath);

				Method getAttributeInt = exifClass.getMethod("getAttributeInt",
						String.class, Integer.TYPE);

				Field tagOrientationField = exifClass.getField("TAG_ORIENTATION");
				String tagOrientation = (String) tagOrientationField.get(null);

				result = ((Integer) getAttributeInt.invoke(exif, tagOrientation,
						ExifInterface.ORIENTATION_NORMAL)).intValue();
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Scales to the exact size with filtering, without keeping the aspect ratio, and recycles the
	 * source the same way as the other transforms.
	 */
	public static Bitmap createScaledBitmap(Bitmap source, int width, int height) {
		if (source == null)
			return source;
		try {
			Bitmap b = Bitmap.createScaledBitmap(source, width, height, true);
			if (source != b) {
				source.recycle();
				source = b;
			}
		} catch (Throwable t) {
			Log.e("MakeMeOld",
					"We have no memory to resize. Return the original bitmap.",
					t);
		}
		return source;
	}

	public static void saveBitmapToFile(Bitmap bitmap, String path,
			String fileName, Bitmap.CompressFormat format, int quality)
			throws Exception {
		Log.v("entered", "fles saving");
		if (isMounted()) {
			FileOutputStream out = null;
			File directory = new File(path);
			// Markers are written only when the folder is newly created, so an existing folder
			// without one stays unmarked.
			if (!directory.isDirectory()) {
				directory.mkdirs();
				if (path.equals(Util.temppath)) {
					Util.noMediaFileWriter(Util.temppath);
				}
				if (path.equals(Util.thumbspath)) {
					Util.noMediaFileWriter(Util.thumbspath);
				}
				if (path.equals(Util.filespath)) {
					Util.noMediaFileWriter(Util.filespath);
				}
			}
			// Failures to open or write the file are printed and passed on to the caller, as is
			// storage that is not mounted.
			try {
				out = new FileOutputStream(new File(directory, fileName));
				// The quality value, 0 to 100, matters for JPEG; PNG is lossless and ignores it.
				bitmap.compress(format, quality, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		} else {
			throw new Exception();
		}
	}

	/**
	 * inJustDecodeBounds reads only the header and allocates no pixels; an undecodable file yields
	 * -1 for both sides, while a missing file or unmounted storage throws.
	 */
	public static BitmapSize getBitmapSize(String path) throws Exception {
		if (isMounted()) {
			try {
				InputStream is = new FileInputStream(new File(path));
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				int outWidth = options.outWidth;
				int outHeight = options.outHeight;
				is.close();
				return new BitmapSize(outWidth, outHeight);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		throw new Exception();
	}

	/**
	 * Tries the market: scheme first and falls back to the web page when no store app handles it;
	 * NEW_TASK allows starting from a non-Activity context.
	 */
	public static void openPlayStoreApp(Context con, String packageName) {
		try {
			con.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + packageName))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException anfe) {
			con.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		}
	}

	/**
	 * Has no fallback: a missing handler is only printed.
	 */
	public static void openPlayStoreAppInPlayStore(Context con, String url) {
		try {
			con.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();

		}
	}

	/**
	 * Passing true forces a new ad and request; loading is asynchronous, so the returned ad may
	 * not be ready to show.
	 */
	public static InterstitialAd getAd(Context con, boolean isAdAgain) {
		if (mInterstitialAd == null || isAdAgain) {

			mInterstitialAd = new InterstitialAd(con);

			mInterstitialAd.setAdUnitId(ad_mob_id);
			
			AdRequest adRequest = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest);			
	
		}
		return mInterstitialAd;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();

	}


}
