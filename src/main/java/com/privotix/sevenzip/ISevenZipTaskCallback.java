package com.privotix.sevenzip;

/**
 * The events of one 7z extraction task.
 */
public interface ISevenZipTaskCallback {
	void onSevenZipTaskStart(SevenZipTask task);

	void onSevenZipTaskSetTotalFileCount(SevenZipTask task);

	void onSevenZipTaskSetProgress(SevenZipTask task);

	void onSevenZipTaskFailed(SevenZipTask task);

	void onSevenZipTaskSucceeded(SevenZipTask task);
}
