package com.privotix.unityplugin;

import com.lanrevo.sdk.SDKReportClient;

/**
 * The plugin's door to SDKReportClient, with the extra fields of a launch record.
 */
public class SDKReportClientBridge {

	/** Fields 14 to 31 of a launch record (sizes in MB, times in ms). */
	public static class LogExtraInfo {
		public long mUnzipTotalTimeMS = 0;
		public String mUnzipErrorFile = "";
		public int mFreeDiskspace = 0;
		public int mTotalDiskspace = 0;
		public int mPackageSize = 0;
		public int mAppSize = 0;
		public int mDataSize = 0;
		public int mCacheSize = 0;
		public String mUnzipVersion = "";
		public int mCPUMaxFreq = 0;
		public int mSystemMemory = 0;
		public int mAvailableMemory = 0;
		public int mPSSBegin = 0;
		public int mPSSEnd = 0;
		public int mThreadCount = 0;
	}

	public static void SendError(String errorDesc) {
		SDKReportClient.SendError(errorDesc);
	}

	public static void SendLog(String stepDesc, LogExtraInfo extraInfo) {
		SDKReportClient.SendLog(stepDesc, extraInfo);
	}
}
