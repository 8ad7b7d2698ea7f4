/*
 * Splits a merged batch file into its member files by memory-mapping consecutive byte ranges, and
 * checks that a name resolves inside a base directory. The batch list is a ':'-separated sequence
 * of name and length pairs, and each range starts where the previous one ended. SplitFile_Mmap
 * writes every member as a .pdl file under unzipPath. SplitFile_MmapNew does that only for names
 * already present under oldPath, writes the others at their own path under oldPath, and appends
 * those new names to a save list under a static lock.
 */
package com.privotix.wifip2p;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class ZipUtils {
	public static String unzipGameobjectName = "";
	public static String unzipgameFunctionName = "";
	private static final int bufferSize = 1024*512;
	public static AtomicInteger unZippedCount = new AtomicInteger(0);
	public static int totalZipCount = 0;
	/**
	 * Prefix of the temporary batch files that TransferServer writes.
	 */
	public static final String MergeFileName ="P2PTransferMerge";
	/**
	 * Serializes appends to the save list, since split tasks can run on two threads at once.
	 */
	private static ReentrantLock lock = new ReentrantLock();

	/**
	 * Base and name are joined with no separator added, both are made canonical, and the target
	 * must start with the base. Example: base "/d/save/" and name "../x" give "/d/x", which fails
	 * the prefix check and throws IOException.
	 */
	static File fileInside(String base, String name) throws IOException {
		// A null base becomes the text "null".
		String prefix = String.valueOf(base);
		File target = new File(prefix + name);
		String basePath = new File(prefix.isEmpty() ? "." : prefix).getCanonicalPath();
		// The separator is appended only when the base itself ended with one or is empty, because
		// otherwise the name continues the base's last segment.
		if (!basePath.endsWith(File.separator)
				&& (prefix.isEmpty() || prefix.endsWith("/") || prefix.endsWith(File.separator))) {
			basePath += File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}


	//拆分文件 采用Mmap
	public static void SplitFile_MmapNew(File file, String oldPath, String unzipPath,
										 String group) throws Throwable {
		
		// Example: "a.unity3d:100:b.unity3d:50:" splits into four parts, since the trailing empty
		// part is dropped, giving pairs (a, 100) and (b, 50). Each length is parsed as an int, so
		// a non-numeric or larger value throws.
		String []sourceFileFull = group.split(":");
		StringBuilder append = new StringBuilder(30000);
		// The leading newline puts this batch's names on a fresh line of the save list.
		append.append('\n');
		int total = sourceFileFull.length;
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		FileChannel inChannel = randomAccessFile.getChannel();
		long currentIndex = 0L;
		int i = 0;
		long zipfileSize = file.length();

		String unzipfile = sourceFileFull[i];
		long currentFileLen = Integer.parseInt(sourceFileFull[i + 1]);

		// A name already present under oldPath is written as a .pdl under unzipPath, and any other
		// name is written at its own path under oldPath and recorded, without the .unity3d suffix,
		// for the save list.
		File unzipFile = fileInside(oldPath, unzipfile);
		if (unzipFile.exists()) {
			File pdlFile = fileInside(unzipPath, unzipfile.replace(".unity3d", "") + ".pdl");
			if (pdlFile.exists()) {
				pdlFile.delete();
			}
			
			unzipFile = pdlFile;
		} else {
			append.append(unzipFile.getName().replace(".unity3d", ""));
			append.append("\n");
		}

		File parentFile = new File(unzipFile.getParent());
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		unzipFile.createNewFile();

		WritableByteChannel write = Channels.newChannel(new FileOutputStream(unzipFile));


		while (true) {
			// For a 150-byte batch, ranges [0,100) and [100,150) both fit; a range running past
			// the end ends the loop and leaves that member's file empty.
			if (currentIndex + currentFileLen > zipfileSize) {
				break;
			}
			MappedByteBuffer mbb = inChannel.map(FileChannel.MapMode.READ_ONLY, currentIndex, currentFileLen);
			write.write(mbb);
			write.close();


			currentIndex += currentFileLen;

			// Stops after the last pair.
			if ((i + 2) >= total) {
				break;
			}

			i = i + 2;
			unzipfile = sourceFileFull[i];
			currentFileLen = Integer.parseInt(sourceFileFull[i + 1]);

			unzipFile = fileInside(oldPath, unzipfile);


			if (unzipFile.exists()) {
				File pdlFile = fileInside(unzipPath, unzipfile.replace(".unity3d", "") + ".pdl");
				if (pdlFile.exists()) {
					pdlFile.delete();
				}
				
				unzipFile = pdlFile;
			} else {
				append.append(unzipFile.getName().replace(".unity3d", ""));
				append.append("\n");
			}

			File parentFile2 = new File(unzipFile.getParent());
			if (!parentFile2.exists()) {
				parentFile2.mkdirs();
			}
			unzipFile.createNewFile();
			write = Channels.newChannel(new FileOutputStream(unzipFile));
		}


		// The list is appended only after every member has been written.
		lock.lock();
		// a failure to create or append to the save list goes to the caller, with the lock released
		try {
			File savefilelist = new File(unzipPath + "P2PSavefileList.txt");
			if (!savefilelist.exists()) {
				savefilelist.createNewFile();
			}
			try (BufferedWriter fw = new BufferedWriter(new FileWriter(savefilelist, true))) {
				fw.write(append.toString());
			}
		} finally {
			lock.unlock();
		}

		write.close();
		inChannel.close();
	}

	//拆分文件 采用Mmap
	public static void SplitFile_Mmap(File file, String oldPath, String unzipPath,
                                            String group) throws Throwable {


		// Unlike SplitFile_MmapNew, every member is written as a .pdl under unzipPath, an existing
		// one is replaced, and no save list is kept.
		String []sourceFileFull = group.split(":");
		int total = sourceFileFull.length;
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		FileChannel inChannel = randomAccessFile.getChannel();
		long currentIndex = 0L;
		int i = 0;
		long zipfileSize = file.length();


		String unzipfile = sourceFileFull[i];
		long currentFileLen = Integer.parseInt(sourceFileFull[i + 1]);
		File unzipFile = fileInside(unzipPath, unzipfile.replace(".unity3d", "") + ".pdl");

		File parentFile = new File(unzipFile.getParent());
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}

		if (unzipFile.exists()) {
			unzipFile.delete();
		}
		unzipFile.createNewFile();

		WritableByteChannel write = Channels.newChannel(new FileOutputStream(unzipFile));


		while (true) {
			// A range running past the end of the batch ends the loop, leaving that member's file
			// empty.
			if (currentIndex + currentFileLen > zipfileSize) {
				break;
			}
			MappedByteBuffer mbb = inChannel.map(FileChannel.MapMode.READ_ONLY, currentIndex, currentFileLen);
			write.write(mbb);
			write.close();

			currentIndex += currentFileLen;

			if (i + 2 >= total) {
				break;
			}

			i = i + 2;
			unzipfile = sourceFileFull[i];
			currentFileLen = Integer.parseInt(sourceFileFull[i + 1]);
			unzipFile = fileInside(unzipPath, unzipfile.replace(".unity3d", "") + ".pdl");

			File parentFile2 = new File(unzipFile.getParent());
			if (!parentFile2.exists()) {
				parentFile2.mkdirs();
			}

			if (unzipFile.exists()) {
				unzipFile.delete();
			}

			unzipFile.createNewFile();
			write = Channels.newChannel(new FileOutputStream(unzipFile));
		}


		write.close();
		inChannel.close();

	}
}
