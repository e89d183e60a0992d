package com.ixlevan.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.faxout.FaxOutDocumentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.Map;

public class FileUtils {

	private static String MSG_PREFIX = "rc_msg_";
	private static String DOT = ".";

	/**
	 * Builds "<base>/rc_msg_<id>.<postfix>", e.g. base "/sd/uk", id "42", postfix "amr" gives
	 * "/sd/uk/rc_msg_42.amr". No separator is checked, so base must not end with "/".
	 */
	public static String getPath(String base, String id, String postfix) {
		return base + "/" + MSG_PREFIX + id + DOT + postfix;
	}

	public static String getFilePathForMsg(String accPath, String id,
			String postfix) {
		String path = getPath(accPath, id, postfix);

		return path;
	}

	/**
	 * The temporary Base64 file sits next to the message files and uses the offer id as its id,
	 * e.g. offerId 7 gives "<accPath>/rc_msg_7.base64".
	 */
	public static String getTmpBase64File(String accPath, long offerId) {
		String base64 = getPath(accPath, String.valueOf(offerId), "base64");
		return base64;
	}

	/**
	 * Any existing file is deleted first, so the writer always starts an empty file. Returns null
	 * if the file cannot be opened; callers must check for that.
	 */
	public static Writer getStreamForBase64(String filepath) {
		File f = new File(filepath);
		if (f.exists()) {
			if (!f.delete()) {
			}
		} else {
			// Parent folders are created only when the file did not exist, because an existing
			// file implies they already exist.
			f.getParentFile().mkdirs();
		}

		OutputStream os = null;
		try {
			os = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			return null;
		}

		Writer out = null;
		try {
			out = new OutputStreamWriter(os, "UTF8");
		} catch (UnsupportedEncodingException e) {
		}
		return out;
	}
	
	public static String getSDPath(Context context) {
		// The root directory ends with "/", so this gives "<external>/uk/<mailboxId>" with no
		// trailing separator.
		return getExternalRootDirectory() + getMailboxId(context);
	}

	public static String getSDPathLogs() {
		return getExternalRootDirectory() + "logs";
	}

	public static boolean isStorageAccessible() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static String getExternalRootDirectory() {
		// Every external path in this class starts here. The result always ends with "/", so
		// callers append names directly.
		return Environment.getExternalStorageDirectory() + "/uk/";
	}

	/**
	 * Return company logo path
	 * 
	 * @return logo path, or null if storage is not accessible
	 */
	public static String getRCProfileFileName() {
		if (isStorageAccessible()) {
			// Now we will store file with user id
			final String filename1 = getMailboxId(IxleVanApp.getContextRC()) + "_logo.jpg";
			return getExternalRootDirectory() + filename1;
		}
		return null;
	}

	/**
	 * Checks if file with given path exists.
	 * 
	 * @param filepath
	 *            file path
	 * @return true if file with given path exists, otherwise false
	 */
	public static boolean isFileExist(final String filepath) {
		File file = new File(filepath);
		return file.exists();
	}

	public static String getDatabaseDirectory(Context ctx) {
		return ctx.getFilesDir().getAbsolutePath() + File.separator;
	}

	public static String getDbDirForCurrentUser(Context ctx) {
		return getDbDirForUser(ctx, GeneralSettings.getSettings(ctx)
				.getCurrentUserId());
	}

	public static String getDbDirForUser(Context ctx, long userId) {
		// Each user gets a folder named by numeric id under the files dir, e.g. userId 5 gives
		// "<filesDir>/5".
		return getDatabaseDirectory(ctx) + userId;
	}

	public static String getTempDBPath(Context ctx) {
		return getDatabaseDirectory(ctx) + "rcm_tmp.db";
	}
	
	public static boolean isDbDirForCurrentUserExist(Context ctx) {
		return new File(getDbDirForCurrentUser(ctx)).exists();
	}

	/**
	 * Create .nomedia file in a case if it doesn't exist
	 */
	public static void createNomediaFileIfNotExist() {
		if (!isStorageAccessible()) {
			// Storage not accessible so there are nothing to handle
			QaLog.w("[RC] FileUtils", "nomedia: SDcard not accessable");
			return;
		}

		String filename = null;
		try {
			filename = getExternalRootDirectory() + ".nomedia";
			final File file = new File(filename);
			if (!file.exists()) {
				// File does not exist, create it (only if parent folder exists)
				final File parentFolder = file.getParentFile();
				// A null parent would mean there is no folder to create, so the file is skipped.
				if (parentFolder != null) {
					// Make sure folder exists
					parentFolder.mkdirs();
					try {
						file.createNewFile();
					} catch (IOException e) {
						MktLog.w("[RC] FileUtils", "nomedia: it's not possible to create the file: "
								+ e.getMessage());
					}
				}
			}
		} catch (Throwable e) {
			MktLog.w("[RC] FileUtils", "nomedia: " + e.getMessage());
		}
	}

	private static long getMailboxId(Context context) {
		return GeneralSettings.getSettings(context).getCurrentUserId();
	}
	
	public static String getAttachmentPath(Context context) {
        // A null device id becomes the literal text "null", so the folder name stays well formed.
        // The context parameter is used only for the mailbox id.
        String DeviceId = getDeviceId();
        return IxleVanApp.getContextRC().getExternalFilesDir(null)
        + File.separator + "rc_attachment_" +(DeviceId == null ? "null" : DeviceId) + File.separator
        + getMailboxId(context) + File.separator;
    }
	
	public static String getDraftPath() {
	    return IxleVanApp.getContextRC().getFilesDir() + File.separator;
	}
	
	public static String getDeviceId() {
	    TelephonyManager telephonemanage = (TelephonyManager) IxleVanApp.getContextRC().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonemanage != null) {
        	return telephonemanage.getDeviceId();
        }
        return null;
	}
	
	/**
	 * copy file into the app's private files directory
	 * @param fromPath source file path
	 * @param toName target file name
	 */
	public static void copyFile2RCFilesDir(String fromPath, String toName) {
		if(!TextUtils.isEmpty(fromPath)) {
			File file = new File(fromPath);
			copyFile2RCFilesDir(file, toName);
		}
	}
	
	/**
	 * copy file into the app's private files directory
	 * @param file source file
	 * @param toName target file name
	 */
	public static void copyFile2RCFilesDir(File file, String toName) {
		// Missing, non-regular or unreadable sources are skipped without any log message.
		if (!file.exists() || !file.isFile() || !file.canRead()) {
			return;
		}

		FileInputStream fosfrom = null;
		FileOutputStream fosto = null;
		try {
			fosfrom = new FileInputStream(file);
			// MODE_PRIVATE overwrites any existing file with the same name inside the app's files
			// dir.
			fosto = IxleVanApp.getContextRC().openFileOutput(toName, Context.MODE_PRIVATE);
			// A 512000-byte buffer is used per copy. The loop ends when read returns 0 or less.
			byte bt[] = new byte[512000];
			int c;
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}

		} catch (Exception ex) {
			MktLog.e("[RC] FileUtils", ex.getMessage());
		} finally {
			try {
				if (fosfrom != null) {
					fosfrom.close();
				}
				if (fosto != null) {
					fosto.close();
				}
                System.gc();
			} catch (Exception ex) {
				MktLog.e("[RC] FileUtils", ex.getMessage());
			}
		}
	}
	
	/**
	 * copy input stream into the app's private files directory
	 * @param is source stream
	 * @param toName target file name
	 */
	public static void copyFile2RCFilesDir(InputStream is, String toName) {
		// The caller owns the input stream; only the output stream is closed here.
		if (is == null || TextUtils.isEmpty(toName)) {
			return;
		}

		FileOutputStream fosto = null;
		try {
			fosto = IxleVanApp.getContextRC().openFileOutput(toName, Context.MODE_PRIVATE);
			byte bt[] = new byte[512000];
			int c;
			while ((c = is.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}

		} catch (Exception ex) {
			MktLog.e("[RC] FileUtils", ex.getMessage());
		} finally {
			try {
				if (fosto != null) {
					fosto.close();
				}
			} catch (Exception ex) {
				MktLog.e("[RC] FileUtils", ex.getMessage());
			}
		}
	}
	
	/**
	 * covert the byte to string, e.g. (1024) to 1KB
	 * @param size size in bytes
	 * @return readable size, or null if size is not positive
	 */
	public static String readableFileSize(long size) {
	    // Zero and negative sizes have no readable form and give null.
	    if(size <= 0) return null;
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" , "EB"};
	    try {
		    // Finds the power of 1024, e.g. 1536 gives log(1536)/log(1024) ≈ 1.06, so 1, and the
		    // text is "1.5 KB". Sizes of 1024^5 or more index "EB"; an index beyond the array is
		    // caught and gives null.
		    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	    } catch(Throwable e) {}
	    
	    return null;
	}
	
	/**
	 * delete the file in the file_path if it is a regular file
	 * @param file_path file path
	 * @return true if the file was deleted
	 */
	public static boolean deleteFile(String file_path) {	
		File file = new File(file_path);		
		// Directories are never deleted, and a missing file gives false.
		return file.isFile() &&  file.exists() && file.delete();
	}
	
	/**
	 * @param is : inputs file
	 * @return the file type matched by the first bytes of the stream, or null if none matches
	 */
	public static String getFileTypeByStream(InputStream is) {
		// Only the first 4 bytes are read, as upper-case hex, and matched by substring against the
		// keys of the type map. The first matching entry wins, so if keys overlap, map order
		// decides. A short or failed read leaves the rest of the bytes as zero.
		byte[] b = new byte[4];
		try {
			is.read(b, 0, b.length);
		} catch (IOException ex) {
			MktLog.e("[RC] FileUtils", "error getFileTypeByStream", ex);
		}
		String type = LabelsUtils.bytesToHexString(b).toUpperCase();
		for (Map.Entry<String, String> entry :FaxOutDocumentType.FILE_EXTENSION_NAME_STREAM_TYPE.entrySet()) {
			if (type.contains(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	/**
	 * total file size of the diretory
	 * @param directory directory to measure
	 * @return size in bytes
	 */
	public static long folderSize(File directory) {
	    long length = 0;
	    File[] files= directory.listFiles();
	    // listFiles returns null for a non-directory or an unreadable folder, so both count as 0
	    // bytes.
	    if (files == null) return 0;
	    for (File file : files) {
	        if (file.isFile()) {
	            length += file.length();
	        } else {
	            // Adds subfolder sizes recursively, following whatever listFiles returns.
	            length += folderSize(file);
	        }
	    }
	    return length;
	}
	
	public static boolean isEnoughStorage(long storageAvailableSize) {
	    long bytesneed = FileUtils.getStorageSizeNeeded();
	    MktLog.e("[RC] FileUtils", "bytes needed: " + bytesneed + "; bytes avaliable " + storageAvailableSize);
	    // With storage unmounted this always returns false, whatever size is passed.
	    return isStorageAccessible() && storageAvailableSize >= bytesneed;
	}
	
	/**
	 * data base + attachment + 30%
	 * @return needed size in bytes
	 */
	public static long getStorageSizeNeeded() {
	    long rootFolderSize = folderSize(new File(getExternalRootDirectory()));
	    long extDirSize = folderSize(IxleVanApp.getContextRC().getExternalFilesDir(null));
	    MktLog.d("[RC] FileUtils", "rootFolderSize: " + rootFolderSize + " extDirSize: " + extDirSize);
        // Adds 30% headroom, e.g. 100 MB root plus 50 MB external dir gives 195 MB.
        return (long) ((rootFolderSize + extDirSize) * 1.3f);
	}
	
	public static long getTotalExternalMemorySize() {
	    File path = Environment.getExternalStorageDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    // Despite the method name, this counts available blocks, so the result is free space, not
	    // total capacity.
	    long totalBlocks = stat.getAvailableBlocks();
	    return totalBlocks * blockSize;
	}
	/**
	 * @return profile bitmap
	 */
	public static Bitmap getProfileBitmap() {
		String fileName = FileUtils.getRCProfileFileName();
		// Returns null when storage is unmounted, the file is missing, or decoding fails.
		return fileName != null && FileUtils.isFileExist(fileName) ? BitmapFactory.decodeFile(fileName)
				: null;
	}
}
