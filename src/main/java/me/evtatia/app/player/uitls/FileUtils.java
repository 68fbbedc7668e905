/*
 * Gathers static helpers for paths, directories, files and little-endian 16-bit byte conversion.
 * Most directory helpers choose external storage when Environment reports it mounted and fall back
 * to the app's internal cache or files directory otherwise. IsFileExist and CreatDir are shared by
 * the size, cache-path and directory code, and DeleteFile recurses into itself. getFileDir also
 * stores its result in the static Directory field, which later callers can read.
 */
package me.evtatia.app.player.uitls;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	public static final String CHAR_SET = "utf8";
	/** SD卡不存在 */
	public static final String SD_NOT_EXIST = "SD卡不存在";
	/** 文件不存在 */
	public static final String FILE_NOT_EXIST = "文件不存在";
	/**
	 * 缓存目录名：对象缓存、图片缓存和pro缓存
	 */
	public static final String OBJECT_CACHE = "object_cache", IMAGE_CACHE = "imageCache", PRO_CACHE = "proCache";

	/**
	 * @param FilePath
	 * @return 根据路径返回文件的大小
	 */
	public static long GetFileSize(String FilePath) {
		// Stays 0 for an empty path or a missing file, so a result of 0 does not tell a missing
		// file from an empty one.
		long size = 0;
		if (FileUtils.IsFileExist(FilePath))
			size = new File(FilePath).length();
		return size;
	}

	/**
	 * @param context
	 * @param cachePathDirName
	 * @return 可以动态添加路径的方法
	 */
	public static String getCacheDirPath(Context context,
			String... cachePathDirName) {
		String cacheFilePath = context.getCacheDir().getPath();
		// A null varargs array leaves only the cache root; for ("a", "b") the result is
		// cacheDir/a/b.
		for (int i = 0; cachePathDirName != null && cachePathDirName.length > i; i++) {
			cacheFilePath += File.separator + cachePathDirName[i];
		}
		if (!IsFileExist(cacheFilePath)) {
			// mkdirs in CreatDir also creates any missing intermediate directories.
			CreatDir(cacheFilePath);
		}
		return cacheFilePath;
	}

	public static final String SOUND_HOME_DIR = "soundCache";

	/**
	 * @param HomeDir
	 * @param TempDir
	 * @param DownDir
	 * @return 在SD卡上创建指定根目录及其子目录
	 */
	public static boolean CreateHomeDir(String HomeDir, String TempDir,
			String DownDir) {
		boolean ret = false;
		// The result shows only whether the card is mounted; mkdirs return values are not checked.
		if (IsSDCardExist()) {
			// The path ends in a separator, so HomeDir is appended without adding one.
			String sdCardPath = GetSDCardPath();
			// ### 存放数据资源的目录
			String[] dirs = new String[] {
					sdCardPath + HomeDir,
					sdCardPath + HomeDir + File.separator + TempDir,
					sdCardPath + HomeDir + File.separator + DownDir };
			for (int i = 0; i < dirs.length; i++) {
				File dir = new File(dirs[i]);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * @return 获取SD卡的路径，如果不存在则返回""
	 */
	public static String GetSDCardPath() {
		String sdpath = "";
		if (IsSDCardExist()) {
			File mFile = Environment.getExternalStorageDirectory();
			// The trailing separator lets callers append a name directly.
			sdpath = mFile.toString() + File.separator;
		}
		return sdpath;
	}

	/**
	 * @return 判断SD卡是否存在
	 */
	public static boolean IsSDCardExist() {
		String strSDCardState = Environment.getExternalStorageState();
		if (TextUtils.isEmpty(strSDCardState))
			return false;
		// Only a mounted card counts, as in getFileDir. A shared card is unmounted from the device.
		if (strSDCardState.equals(Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	/**
	 * @param PathDir
	 *            创建路径的方法
	 */
	public static void CreatDir(String PathDir) {
		File dir = new File(PathDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * @param context
	 *            写介质的调用，用于返回当前可用SD卡的绝对路径，在sdcard不存在的情况下选用/data/data/files目录下
	 */
	public static String GetFolderPath(Context context) {
		String folderPath = null;
		// Both branches end the path in a separator.
		if (IsSDCardExist()) {
			folderPath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator;
		} else {
			try {
				folderPath = context.getFilesDir().getAbsolutePath()
						+ File.separator;
			} catch (NullPointerException e) {
			}
		}
		return folderPath;
	}

	/**
	 * @param targetUrl
	 * @return 从路径截取文件名称
	 */
	public static String GuessFileNameFromPath(String targetUrl) {
		// For "a/b/c.mp3" this gives "c.mp3"; split drops trailing empty strings, so "a/b/" gives
		// "b".
		String[] tmp = targetUrl.split("/");
		return tmp[tmp.length - 1];
	}

	/**
	 * @param path
	 * @return 判断指定路径的文件是否存在
	 */
	public static Boolean IsFileExist(String path) {
		if (TextUtils.isEmpty(path))
			return false;
		File file = new File(path);
		return file.exists();
	}

	/**
	 * @param path
	 *            删除指定文件或文件夹路径里所有文件（递归）
	 */
	public static void DeleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				// listFiles can return null, for example when the directory cannot be read; that
				// case is handled like an empty directory.
				File[] subFiles = file.listFiles();
				if (null == subFiles || subFiles.length == 0) {
					file.delete();
				} else {
					// Children are deleted depth-first, because a directory can only be removed
					// once it is empty.
					for (int i = 0; i < subFiles.length; i++)
						DeleteFile(subFiles[i].getPath());
					file.delete();
				}
			}
		}
	}

	/**
	 * Writes the short in little-endian order: for 0x1234, b[index] = 0x34 and b[index + 1] =
	 * 0x12. The array needs room at index + 1.
	 */
	public static void putShort(byte b[], short s, int index) {
		b[index + 1] = (byte) (s >> 8);
		b[index + 0] = (byte) (s >> 0);
	}

	public static short getShort(byte[] buf, int index) {
		// Sign-extends the high byte and masks the low byte to 0..255, so {0x34, 0x12} gives
		// 0x1234 and {0xFF, 0xFF} gives -1.
		return (short) ((buf[index + 1] << 8) | (buf[index + 0] & 0xff));
	}

	public static short[] getShortArr(byte[] b) {
		if (b == null || b.length == 0) {
			// Null or empty input yields null, not an empty array.
			return null;
		}
		if (b.length % 2 != 0) {
			throw new RuntimeException("The array length must be an even number");
		}
		short s[] = new short[b.length / 2];
		for (int i = 0; i < s.length; i++) {
			// Pair i comes from bytes 2i and 2i+1.
			s[i] = getShort(b, i * 2);
		}
		return s;
	}

	public static String Directory;

	/**
	 * @param context
	 * @return 返回程序文件存放的目录
	 */
	public static String getFileDir(Context context) {
		String sdcard = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(sdcard)) {
			// The "/evtatia" subfolder is only named here; no directory is created.
			Directory = context.getExternalFilesDir(null).toString()
					+ "/evtatia";
		} else {
			Directory = context.getFilesDir().getAbsolutePath() + "/evtatia";
		}
		return Directory;
	}

	/**
	 * @param fullFilePath
	 * @param data
	 * @return 写入本地文件，返回文件路径；路径为空、数据为空或写入失败时返回null
	 */
	public static String writeFile(String fullFilePath, byte[] data) {
		if (TextUtils.isEmpty(fullFilePath) || data.length <= 0)
			return null;
		File ioFile = new File(fullFilePath);
		// The stream is closed on success and on error. A failed write returns null.
		try (FileOutputStream fos = new FileOutputStream(ioFile)) {
			fos.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return fullFilePath;
	}
}
