package com.Seltario.TapToTalk.Util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.Seltario.TapToTalk.Constants;
import com.Seltario.TapToTalk.Log;
import com.Seltario.TapToTalk.Setting.SettingManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {
	private static final String WORKING_DIRECTORY = ".TapToTalk";
	private static final String STORAGE_MODE_KEY = "STORAGE_MODE";

	
	/**
	 * Picks the app-specific external files subfolder by package name, so the package containing
	 * "MPTapToTalk" and the plain package each write under their own data folder.
	 */
	public static String getMorePath(Context context)
	{
		String packageName = context.getPackageName();
		if (packageName.contains("MPTapToTalk")) {
			return Constants.MP_MORE_PATH;
		} else {
			return Constants.MORE_PATH;
		}
	}
	
	/**
	 * Get path to tap&talk account directory
	 * 
	 * @param context
	 * @param accountName
	 * @return path to tap&talk account directory
	 */
	public static String getWorkingPath(Context context, String accountName) {
		// With no context the storage mode setting and package can't be read, so external storage
		// under this package's folder is assumed; if it is unavailable this yields the string
		// "null" followed by the account name.
		if (context == null) {
			return getExternalAbsolutePath(Constants.MORE_PATH) + File.separator + accountName;
		}
		
		// auto choosing mode if just install apk
		String workingPath = "";
		SettingManager settingManager = SettingManager.getInstance();

		// Mode 0 is the default on first run and means external storage; any other value means
		// internal.
		int storageMode = settingManager.getInteger(STORAGE_MODE_KEY, 0, context);
		if (storageMode == 0) { // external mode
			workingPath = getExternalAbsolutePath(getMorePath(context));
			if (workingPath == null) { // no external storage available
				workingPath = getInternalAbsolutePath(context);
				// Falls back to internal storage and persists mode 1, so later calls stay internal
				// even after external storage comes back.
				settingManager.putInteger(STORAGE_MODE_KEY, 1, context); // change to internal mode
			}
		} 
		else {
			workingPath = getInternalAbsolutePath(context);
		}
		
		// If both external and internal lookups returned null, the result starts with the text
		// "null".
		workingPath += File.separator + accountName;
		
		return workingPath;
	}
	
	public static String getManualInportPath()
	{
		return getExternalAbsolutePath("");
	}

	/**
	 * Create a bitmap obejct from a file with specified size
	 * @param path
	 * @param width
	 * @param height
	 * @return a bitmap, or null if the file can not be read or scaled
	 */
	public static Bitmap createBitmapFromFileWithScale(String path, int width, int height) {
		try {
			File file = new File(path);
			if (file == null || !file.exists() || !file.canRead()) {
				// it may be possible that image is not exist yet
				return null;
			}

			// decodeFile returns null for unreadable image data, which makes createScaledBitmap
			// throw; the catch turns that into a null result.
			return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), width, height, true);
		} catch (Exception e) {

		}

		return null;
	}


	/**
	 * Copies until end of stream and then closes both streams, so callers must not reuse them
	 * afterwards.
	 */
	public final static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		
		// read returns -1 at end of stream; a zero-length read just writes nothing and loops
		// again.
		try {
			while((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
	
	/**
	 * Unzip a file to specified directory
	 * @param zipFile zip file
	 * @param des destination directory
	 * @return false if any entry could not be extracted; the zip file is closed either way
	 */
	@SuppressWarnings("unchecked")
	public static boolean unzip(ZipFile zipFile, String des) {
		try {
			Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) zipFile.entries();
			File baseDir = new File(des + File.separator);
			while(e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				// Entries whose canonical path resolves outside the destination, such as names
				// with "../", are skipped so nothing is written outside des.
				if (!isInsideDirectory(baseDir, new File(des + File.separator + entry.getName()))) {
					Log.d("Skipping zip entry outside destination: " + entry.getName());
					continue;
				}
				if(entry.isDirectory()) {
					// mkdir creates only one level, so this relies on parent entries appearing
					// earlier in the archive.
					new File(des + File.separator + entry.getName()).mkdir();
				} else {
					copyInputStream(zipFile.getInputStream(entry),
							new BufferedOutputStream(new FileOutputStream(des + File.separator + entry.getName())));
				}
			}
			return true;
		} catch (Exception e) {
			// Any exception stops extraction of the remaining entries.
			e.printStackTrace();
			return false;
		} finally {
			try {
				zipFile.close();
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * Copy demo files to working path
	 * @param context
	 * @param rpath
	 */
	public static void prepareDataFromAsset(Context context, String rpath) {
		Log.d("preparing " + rpath);

		try {
			// Assets are always copied under the "demo" account of the current working path.
			String workPath = getWorkingPath(context, Constants.DEMO_ALBUM_ID) + File.separator; // default demo path 
			if (rpath.length() != 0) // if assets path is folders, add them to dest
			{
				workPath += rpath;
			}

			File tmpFile = new File(workPath);
			tmpFile.mkdirs(); // ensure folders are created

			AssetManager am = context.getResources().getAssets();
			String[] list = am.list(rpath); // load all files from assets folder.
			for(String currfile: list)
			{
				String assetPath = rpath.length() == 0 ? currfile : rpath + File.separator + currfile;
				// A name without a dot is treated as a subfolder and recursed into, so asset files
				// must have an extension.
				if(currfile.contains(".") == false) // directory
				{
					// recursion
					prepareDataFromAsset(context, assetPath);
				}
				else // files
				{						
					File outfile = new File(workPath, currfile);

					// XML files are always replaced so the demo album picks up new data; other
					// existing files are kept as they are.
					if (currfile.endsWith(".xml") && outfile.exists())
					{
						Log.d("Force delete TapToTalk.xml in demo album to update new data");
						outfile.delete(); // delete TapToTalk.xml
					}					

					if (outfile.exists()) { 
						continue; 
					} 

					InputStream is = am.open(assetPath, AssetManager.ACCESS_BUFFER);

					// Assumes available() reports the whole asset size and one read fills the
					// buffer, which holds for assets opened with ACCESS_BUFFER.
					byte[] tmp = new byte[is.available()]; // read from assets folder.
					is.read(tmp);
					is.close();

					outfile.createNewFile();

					FileOutputStream fo = new FileOutputStream(outfile);
					fo.write(tmp);
					fo.close();
					
					Log.d("Write file: " + outfile.getAbsolutePath());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths so ".." segments and symlinks are resolved before the check; the
	 * separator suffix stops "/a/bc" from matching the directory "/a/b".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}

	private static boolean isStorageValid(File storageDir) {
		return (storageDir != null && storageDir.exists() && storageDir.isDirectory() && storageDir.canWrite());
	}
	
	/**
	 * Check if external storage is available. If available return absolute path.
	 * 
	 * @return absolute path of the working directory on external storage, or null
	 */
	public static String getExternalAbsolutePath(String morePath) {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		String externalAbsolutePath = null;

		if(mExternalStorageAvailable && mExternalStorageWriteable) {            
			// morePath is appended as is, so it must begin with a separator, e.g.
			// "/Android/data/com.Seltario.TapToTalk/files/".
			String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath()+morePath;           
			 
				        
			File externalDir = new File(dataDir, WORKING_DIRECTORY);
			if (!externalDir.exists()) { // working folder not exists
				externalDir.mkdirs(); // create it
			}

			if (isStorageValid(externalDir)) {
				externalAbsolutePath = externalDir.getAbsolutePath();
			}
		}

		return externalAbsolutePath;
	}
	
	/**
	 * Delete folder
	 * 
	 * @param path: folder need to delete
	 * @return true if the folder itself was deleted
	 */
	public static boolean deleteDirectory(File path) {
		if(path == null || !path.exists()) {
			return false;
		}

		File[] contents = path.listFiles();
		// listFiles returns null on an I/O error or if path is not a directory; then only path
		// itself is deleted.
		if (contents == null) contents = new File[0];
		for(int i = 0; i < contents.length; i++) {
			if(contents[i].isDirectory()) {
				deleteDirectory(contents[i]);
			} else {
				contents[i].delete();
			}
		}
		
		return path.delete();
	}
	
	
	/**
	 * Recursively copies src into des; returns false if any mkdir fails or any exception occurs,
	 * but continues copying other children after a failed mkdir.
	 */
	public static boolean copyDirectory(File src, File des) {
		InputStream in = null;
		OutputStream out = null;
		
		boolean ret = true;
		
		try {			
			if(src.isDirectory()) {
				if(!des.exists()) {
					ret &= des.mkdir();
				}

				String[] children = src.list();
				for(int i = 0; i < children.length; i++) {
					ret &= copyDirectory(new File(src, children[i]), new File(des, children[i]));
				}
			} else {
				in = new FileInputStream(src);
				out = new FileOutputStream(des);

				byte[] buf = new byte[1024];

				int len;

				// A zero-length read ends the copy as well as end of stream.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				
				// Close the streams
				in.close();
				out.close();
			}
		} catch (Exception e) {
			ret = false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the app files directory's working folder, otherwise a working folder under a
	 * reflected Environment.getInternalStorageDirectory; null if neither is usable.
	 */
	public static String getInternalAbsolutePath(Context context) {
		String absolutePath = null;
		if (context == null) {
			return absolutePath;
		}

		File androidInternalDir = context.getFilesDir();
		File tapTokInternalDir = new File(androidInternalDir.getAbsolutePath(), WORKING_DIRECTORY);
		if (!tapTokInternalDir.exists()) {
			tapTokInternalDir.mkdirs();
		}
		
		if (!isStorageValid(tapTokInternalDir)) {
			File internalStorage = null;
			boolean isReflectionWorks = true;
			try {
				// This method is looked up by reflection because it is not part of the public
				// Environment API; any lookup or invoke failure falls through to a null result.
				Method method = android.os.Environment.class.getMethod("getInternalStorageDirectory");
				internalStorage = (File)method.invoke(null);
				Log.d("Internal storage dir: " + internalStorage.getAbsolutePath());
			} catch (Exception e) {
				isReflectionWorks = false; 
			}

			// if reflection fails, absolutePath stays null
			if (isReflectionWorks) {
				if (isStorageValid(internalStorage)) {				
					// Unlike the normal path, this folder is not created, so it may not exist when
					// returned.
					tapTokInternalDir = new File(internalStorage.getAbsolutePath(), WORKING_DIRECTORY);
					absolutePath = tapTokInternalDir.getAbsolutePath();
				}
			}
		} else {
			absolutePath = tapTokInternalDir.getAbsolutePath();
		}
		return absolutePath;
	}
}
