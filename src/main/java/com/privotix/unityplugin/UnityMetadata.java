/*
 * Decides whether the Unity global-metadata.dat in use matches a reference copy, driven by a
 * semicolon-separated flag string that initialize stores in activityData. checkMD5Validate can
 * first scan this process's /proc maps for a mapping of global-metadata.dat. It then hashes three
 * 2 KB windows of the file under UnityBase, keeping their offsets and hex MD5s in Segment's static
 * arrays, and hashes the same windows of the copy under MobaGameBase. True means the check passed
 * or was skipped; false means a mapping, a missing copy, a length mismatch or a hash mismatch.
 * initialize must run first, or activityData stays null and the check is skipped.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.utils.HashUtils;
import com.lanrevo.sdk.SDKReportClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

public class UnityMetadata {
	private static final String TAG = "UnityMetadata";
	private static final String Java_Check_Metadata = "_Java_Check_Metadata_";
	private static String activityData;
	private static long fileLength;

	/**
	 * Reads the value under the key with an empty default, then writes an empty string back under
	 * the same key; the value read stays in activityData for checkMD5Validate.
	 */
	protected static void initialize(final Activity activity) {
		activityData = Utile.GetSharedPreferences(activity, Java_Check_Metadata, "");
		Utile.SetSharedPreferences(activity, Java_Check_Metadata, "");
	}

	/**
	 * Reads /proc/<pid>/maps line by line and returns true at the first line naming
	 * global-metadata.dat; an unreadable file or a read error is logged and gives false, and the
	 * finally block closes both readers even on the early return.
	 */
	private static boolean inmaps() {
		FileReader fileReader = null;
		BufferedReader br = null;
		try
		{
			fileReader = new FileReader(new File("/proc/" + android.os.Process.myPid() + "/maps"));
			br = new BufferedReader(fileReader);
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("global-metadata.dat"))
				{
					return true;
				}
			}
		}
		catch (Exception ex)
		{
			Log.d(TAG, "inmaps, Exception: " + ex.toString());
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (Exception ex2)
				{
					Log.d(TAG, "inmaps, close br, Exception: " + ex2.toString());
				}
			}
			if (fileReader != null)
			{
				try
				{
					fileReader.close();
				}
				catch (Exception ex2)
				{
					Log.d(TAG, "inmaps, close br, Exception: " + ex2.toString());
				}
			}
		}
		return false;
	}

	protected static boolean checkMD5Validate(String MobaGameBase, String UnityBase) {
		// No flag string means no check, so an empty or null activityData passes.
		if (TextUtils.isEmpty(activityData)) {
			return true;
		}
		boolean error = false;
		try {
			// Example: "1;0;1" scans the maps without reporting a hit, then runs the hash
			// comparison; "0;0;0" skips the scan and returns true at the third field. A missing
			// field means no scan, no report and hash comparison enabled.
			String[] data = activityData.split(";"); // 1：maps,2:log,3:md5
			boolean in = false;

			if (data.length > 0)
			{
				if ("1".equals(data[0]))
				{
					in = UnityMetadata.inmaps();
				}
			}

			if (data.length > 1)
			{
				if ("1".equals(data[1]))
				{
					if (in)
					{
						SDKReportClient.SendError(TAG + ", in maps");
					}
				}
			}

			if (in)
			{
				Log.d(TAG, "found global-metadata.dat in maps");
				return false;
			}

			if (data.length > 2)
			{
				if (!"1".equals(data[2]))
				{
					return true;
				}
			}

			StringBuilder sb = new StringBuilder();
			byte[] buffer = new byte[Segment.length];
			RandomAccessFile rafFrom = null;
			RandomAccessFile rafTo = null;
			MessageDigest digestFrom;
			long offset;
			// A separator is added after UnityBase but not after MobaGameBase, so MobaGameBase
			// must already end with one.
			String fromGlobalMetadata = UnityBase + "/Managed/Metadata/global-metadata.dat";
			String toGlobalMetadata = MobaGameBase + "UnityData_NEW/Managed/Metadata/global-metadata.dat";

			File fromFile = new File(fromGlobalMetadata);
			if (!fromFile.exists())
			{
				return true;
			}
			UnityMetadata.fileLength = fromFile.length();
			// Three windows of Segment.length (2048) bytes must fit, so files under 6144 bytes
			// pass without hashing.
			if (UnityMetadata.fileLength < Segment.length*3)
			{
				return true;
			}
			// from
			try
			{
				rafFrom = new RandomAccessFile(fromGlobalMetadata, "r");
				Segment.md5s = new String[Segment.size];
				Segment.offsets = new long[Segment.length];
				long onelength = UnityMetadata.fileLength/3;
				for (int i = 0; i < Segment.size; i++)
				{
					digestFrom = MessageDigest.getInstance("MD5");
					if (i == 0)
					{
						offset = 0;
					}
					else
					{
						// Window 0 starts at 0 and window i ends at onelength*(i+1). Example:
						// fileLength 9000 gives onelength 3000 and offsets 0, 3952 and 6952, so
						// the last window ends at byte 9000.
						offset = onelength*(i+1) - (long)Segment.length;
					}
					Segment.offsets[i] = offset;
					rafFrom.seek(offset);
					rafFrom.read(buffer, 0, buffer.length);
					digestFrom.update(buffer);
					Segment.md5s[i] = HashUtils.toHexString(digestFrom.digest());
				}
			}
			catch (Exception ex)
			{
				Log.d(TAG, "checkMD5Validate, from, Exception:" + ex.toString());
			}
			finally
			{
				if (rafFrom != null) {
					try{
						rafFrom.close();
					}
					catch (Exception ex2) {
						Log.d(TAG,"checkMD5Validate, close rafFrom Exception:" + ex2.toString());
					}
				}
			}
			// to
			if (Segment.md5s == null || Segment.offsets == null)
			{
				Log.d(TAG, "checkMD5Validate, md5s or p is null");
				return false;
			}
			// The copy must exist and have exactly the reference length before any hashing; a
			// different length is logged and reported.
			File file = new File(toGlobalMetadata);
			if (file.exists())
			{
				long length = file.length();
				if (length != UnityMetadata.fileLength)
				{
					String str = "UnityMetadata, checkMD5Validate, global-metadata length error: " + UnityMetadata.fileLength + "_" + length;
					Log.e(TAG, str);
					SDKReportClient.SendError(str);
					return false;
				}
			}
			else
			{
				Log.d(TAG,"checkMD5Validate, file:" + toGlobalMetadata + " non-existent");
				return false;
			}
			try
			{
				rafTo = new RandomAccessFile(toGlobalMetadata,"r");
				for (int i = 0; i < Segment.size; i++)
				{
					digestFrom = MessageDigest.getInstance("MD5");
					// Seeking to the offsets recorded from the reference samples both files at the
					// same positions.
					rafTo.seek(Segment.offsets[i]);
					rafTo.read(buffer, 0, buffer.length);
					digestFrom.update(buffer);

					// Here fromStr is the copy's hash and toStr the reference hash; sb collects
					// the index and hash of each compared window up to the first mismatch, for the
					// report.
					String fromStr = HashUtils.toHexString(digestFrom.digest());
					String toStr = Segment.md5s[i];

					sb.append(i); sb.append("_"); sb.append(fromStr);
					if (toStr == null || !toStr.equals(fromStr))
					{
						error = true;
						break;
					}
				}
			}
			catch (Exception ex)
			{
				Log.d(TAG,"checkMD5Validate, to, Exception:" + ex.toString());
			}
			finally
			{
				if (rafTo != null)
				{
					try
					{
						rafTo.close();
					}
					catch (Exception ex2)
					{
						Log.d(TAG,"checkMD5Validate, close rafTo Exception:" + ex2.toString());
					}
				}
			}
			// Clears the shared arrays so the next call rebuilds them from the reference file.
			Segment.release();
			if (error)
			{
				String str = "UnityMetadata, checkMD5Validate, global-metadata md5 error: " + sb;
				Log.e(TAG, str);
				SDKReportClient.SendError(str);
				return false;
			}
		} catch(Exception ex) {
			Log.d(TAG, "checkMD5Validate, Exception:" + ex.toString());
		}
		// An exception in the outer try also ends up here and gives true unless error was already
		// set.
		return !error;
	}

	/**
	 * Static state shared by the two hashing passes: size windows of length bytes each, with their
	 * offsets and the reference file's hex MD5s.
	 */
	private static class Segment {
		private static final int size = 3;          //分段md5个数
		private static final int length = 1024*2;   //分段md5长度
		private static long[] offsets;       //分段md5偏移
		private static String[] md5s;             //分段md5
		protected static void release(){
			offsets=null;
			md5s=null;
		}
	}
}
