/*
 * Collects launch and error reports from the game and sends each one to a report server over its
 * own TCP connection, as a pipe-separated record of app, device and extra metrics. SendLogLite,
 * SendLog and SendError all go through SendReport. SendReport adds an item to the wait list under
 * mWaitSendLock and starts a background sender thread when none is flagged as running. The sender
 * waits briefly for device information and the scripting backend. Then, for up to 41 passes, it
 * moves waiting items into the send list and writes each one as a framed packet. Init stores the
 * activity and preferences that SendLogLite and the sender read.
 */
package com.lanrevo.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.SDKReportClientBridge;
import com.privotix.unityplugin.device.Util;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class SDKReportClient {
	private static final String TAG = "SDKReportClient";
	/**
	 * One queued report. mCurrentTime holds milliseconds since AppInfo's app begin time, taken
	 * when the item is queued rather than when it is sent.
	 */
	private static class SDKReportClientItem
	{
		public String mLogStepDesc = "";
		public String mLogErrorDesc = "";
		public int mLogIndex = 0;
		public long mCurrentTime = 0;
		public SDKReportClientBridge.LogExtraInfo mLogExtraInfo = null;
	}
    /**
     * Set from outside this class. The sender waits for it to be non-empty before its first pass,
     * and WrapLog writes it as field 32.
     */
    public static volatile String mScriptingBackend = "";
	
	private static boolean mIsDebugMode = false;
	private static Activity	mActivity = null;
	private static SharedPreferences mSharedPreferences;
	
	/**
	 * True from a successful thread start until the end of that thread's run.
	 * CheckSendReportThread reads it while the caller holds mWaitSendLock, so at most one sender
	 * is started per empty slot.
	 */
	private static AtomicBoolean mThreadIsRunning = new AtomicBoolean(false);
	private static SendReportThread mSendReportThread = null;
	
	/**
	 * Producers append here under mWaitSendLock. Each sender pass drains it into mNewSendList, so
	 * callers never touch the list being sent.
	 */
	private static List<SDKReportClientItem> mWaitSendList = new ArrayList<SDKReportClientItem>();
	private static ReentrantLock mWaitSendLock = new ReentrantLock();
	/**
	 * Counts every queued item. It appears only in error logs, as the denominator of "sent/added".
	 */
	private static AtomicLong mAddCount = new AtomicLong(0);
	private static List<SDKReportClientItem> mNewSendList = new ArrayList<SDKReportClientItem>();
	private static ReentrantLock mNewSendLock = new ReentrantLock();
	/**
	 * Incremented once per item the sender handles. Its value is written as the record's sequence
	 * field in place of the item's mLogIndex.
	 */
	private static AtomicLong mSendCount = new AtomicLong(0);
	
	public static void Init(Activity current) 
	{
		Init(current, false);
	}
	
	/**
	 * Main is only echoed in the debug log. Every value logged here is read again from AppInfo,
	 * not stored.
	 */
	public static void Init(Activity current, boolean Main) 
	{
		mActivity = current;
		mSharedPreferences = AppInfo.getSharedPrefs(mActivity);
		mIsDebugMode = AppInfo.isDebugMode();
		
		if(mIsDebugMode)
		{
			String strLog = "Init";
			strLog += ", isMain: " + Main;
			strLog += ", sandbox: " + AppInfo.isDebugMode();
			strLog += ", channel: " + AppInfo.getChannel();
			strLog += ", APKVersionCode: " + AppInfo.getAPKVersionCode();
			strLog += ", clientVersion: " + AppInfo.getClientVersion();
			strLog += ", externalClientVersion: " + AppInfo.getExternalClientVersion("");
			strLog += ", engineVersion: " + AppInfo.getEngineVersion() + "(" + AppInfo.getEngineInnerversion() + ")";
			strLog += ", OSVersion: " + AppInfo.getOSVersion();
			strLog += ", GPSAdId: " + AppInfo.getGPSAdId();
			strLog += ", InstallUUID: " + AppInfo.getInstallUUID();
			strLog += ", LastAPKUUId: " + AppInfo.getLastAPKUUId();
			strLog += ", APKUUId: " + AppInfo.getAPKUUId();
			strLog += ", AppBeginTime: " + AppInfo.getAppBeginTime();
			strLog += ", LaunchCount: " + AppInfo.getLaunchCount();
			strLog += ", SceneName: " + AppInfo.getSceneName();
			strLog += ", SceneProcessId: " + AppInfo.getSceneProcessId();
			strLog += ", SceneSessionId: " + AppInfo.getSceneSessionId();
			strLog += ", ExtractUUId: " + AppInfo.getExtractUUId(mActivity);
			strLog += ", LoginCount: " + AppInfo.getLoginCount();
			Log.d(TAG, strLog);
		}
	}
	
	/**
	 * Sends a given text at most once across launches. A count is kept in shared preferences under
	 * the MD5 of the text, or under the raw text when the hash is null or empty. On the first
	 * call, for example, 0 is read, 1 is committed, and the report is queued; any later call reads
	 * 1 and returns. If the preferences throw, the error is logged and the report is still queued.
	 */
	public static void SendLogLite(String strLogDesc)
	{
		// 每个strLogDesc只发1次, 1次之后不再上报
		int i_count = 0;
		try
		{
			String kCountKey = Util.md5(strLogDesc);
			if(kCountKey == null || kCountKey.isEmpty())
			{
				kCountKey = strLogDesc;
			}

			do 
			{
				i_count = mSharedPreferences.getInt(kCountKey, 0);
				if(i_count >= 1)
				{
					return;
				}
			
				// 记录本内容
				i_count++;
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putInt(kCountKey, i_count);
				// commit writes synchronously, so the once-only mark is stored before the report
				// is queued.
				editor.commit();
			}
			while(false);
		}
		catch(Throwable ex)
		{
			Log.e(TAG, "SendLogLite, Throwable: " + ex.toString());
		}
		
		SendReport(strLogDesc, "nil", i_count, new SDKReportClientBridge.LogExtraInfo());
	}
	
	public static void SendLog(String mLogStepDesc, SDKReportClientBridge.LogExtraInfo mLogExtraInfo)
	{
		SendReport(mLogStepDesc, "nil", 0, mLogExtraInfo);
	}
	
	public static void SendError(String mLogErrorDesc)
	{
		SendReport("nil", mLogErrorDesc, 0, new SDKReportClientBridge.LogExtraInfo());
	}
	
	/**
	 * Returns true while a sender runs, while items wait (starting a sender for them), or while
	 * the send list is non-empty. The two locks are taken one after the other, never together.
	 */
	public static boolean IsRunning()
	{
		if(mThreadIsRunning.get())
		{
			return true;
		}
		
		boolean blnRet = false;
		mWaitSendLock.lock();
		if(mWaitSendList.size() > 0)
		{
			blnRet = true;
			// under the wait lock, as in SendReport, so no second sender starts
			CheckSendReportThread();
		}
		mWaitSendLock.unlock();
		
		if(blnRet)
		{
			return true;
		}
		
		blnRet = false;
		mNewSendLock.lock();
		if(mNewSendList.size() > 0)
		{
			blnRet = true;
		}
		mNewSendLock.unlock();
		
		return blnRet;
	}

	/**
	 * Every public sender ends here. The catch of Throwable ensures the unlock after it is still
	 * reached if building or adding the item fails.
	 */
	private static void SendReport(String mLogStepDesc, String mLogErrorDesc, int mLogIndex, SDKReportClientBridge.LogExtraInfo mLogExtraInfo)
	{
		mWaitSendLock.lock();
		try
		{
			SDKReportClientItem item = new SDKReportClientItem();
			item.mLogStepDesc = mLogStepDesc;
			item.mLogErrorDesc = mLogErrorDesc;
			item.mLogIndex = mLogIndex;
			item.mCurrentTime = System.currentTimeMillis() - AppInfo.getAppBeginTime();
			item.mLogExtraInfo = mLogExtraInfo;
			mWaitSendList.add(item);
			mAddCount.addAndGet(1);
			
			CheckSendReportThread();
		}
		catch(Throwable ex)
		{
			Log.e(TAG, "SendReport, Throwable: " + ex.toString());
		}
		mWaitSendLock.unlock();
	}

	/**
	 * Callers hold mWaitSendLock. The flag is set only after start() succeeds, so a failed start
	 * leaves it false and the next call tries again. The priority is one below
	 * Thread.MAX_PRIORITY, which is 9.
	 */
	private static void CheckSendReportThread()
	{
		if(!mThreadIsRunning.get())
		{
			try
			{
				mSendReportThread = new SendReportThread();
				mSendReportThread.setPriority(Thread.MAX_PRIORITY -1);
				mSendReportThread.start();
				mThreadIsRunning.set(true);
			}
			catch(Throwable ex)
			{
				Log.e(TAG, "CheckSendReportThread, Throwable: " + ex.toString());
			}
		}
	}
	
	// SendReportThread, 每条Log使用1个Socket
	private static class SendReportThread extends Thread {
		/**
		 * Makes sure the missing ad-id warning is logged once per sender thread rather than once
		 * per record.
		 */
		private boolean mIsGPSAdIdLogW = false;
		
		/**
		 * Builds the record in a fixed field order: fields 1–13 come from AppInfo,
		 * DeviceInformation and Util, 14–31 from the extra info, and 32–38 from the scripting
		 * backend and AppInfo. Carriage returns and line feeds in both descriptions become literal
		 * backslash sequences, so each record stays on one line.
		 */
		protected String WrapLog(String mLogStepDesc, String mLogErrorDesc, int mLogIndex, long mCurrentTime, SDKReportClientBridge.LogExtraInfo extraInfo)
		{
			// 1 AppVersionCode
			String kAppVersionCode = "" + AppInfo.getAPKVersionCode();
			
			// 2 AppVersionName
			String kClientVersion = AppInfo.getClientVersion();
			
			// 3 序列号
			String kLogIndex = "" + mLogIndex;
			
			// 4 时间戳
			String kCurrentTime = "" + mCurrentTime;
			
			// 5 替换换行符
			if(!TextUtils.isEmpty(mLogStepDesc))
			{
				mLogStepDesc = mLogStepDesc.replace("\r", "\\r");
				mLogStepDesc = mLogStepDesc.replace("\n", "\\n");
			}
			
			// 6 替换换行符
			if(!TextUtils.isEmpty(mLogErrorDesc))
			{
				mLogErrorDesc = mLogErrorDesc.replace("\r", "\\r");
				mLogErrorDesc = mLogErrorDesc.replace("\n", "\\n");
			}
			
			// 7 广告ID
			String kGPSAdId = AppInfo.getGPSAdId();
			if(kGPSAdId == null || kGPSAdId.isEmpty())
			{
				// When AppInfo has no ad id, the DeviceInformation value is copied into AppInfo
				// and into preferences under "__GPSAdId__". Later records then take it directly
				// from AppInfo.
				String kParamsGPSAdId = DeviceInformation.GetParams("gps_adid");
				if(kParamsGPSAdId != null && !kParamsGPSAdId.isEmpty())
				{
					AppInfo.setGPSAdId(kParamsGPSAdId);
					
					// 保存
					try
					{
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.putString("__GPSAdId__", kParamsGPSAdId);
						editor.commit();
					}
					catch(Throwable ex)
					{
					}
					kGPSAdId = kParamsGPSAdId;
				}
				
				if(kGPSAdId == null || kGPSAdId.isEmpty())
				{
					if(AppInfo.isDebugMode() && !mIsGPSAdIdLogW)
					{
						Log.w(TAG, "Warning, gps_adid is null or empty");
						mIsGPSAdIdLogW = true;
					}
				}
			}
			
			// 8、macMD5 计算MAC地址的md5
			String kMACMD5 = DeviceInformation.GetParams("mac_md5");
			if(kMACMD5 == null || kMACMD5.isEmpty())
			{
				kMACMD5 = Util.getMACMD5(mActivity);
				if(kMACMD5 == null || kMACMD5.isEmpty())
				{
					if(AppInfo.isDebugMode())
					{
						Log.w(TAG, "Warning, mac_md5 is null or empty");
					}
				}
			}

			// 9、androidid	采集AndroidId
			String kAndroidId = DeviceInformation.GetParams("android_id");
			if(kAndroidId == null || kAndroidId.isEmpty())
			{			
				kAndroidId = Util.getAndroidId(mActivity);
				if(kAndroidId == null || kAndroidId.isEmpty())
				{
					if(AppInfo.isDebugMode())
					{
						Log.w(TAG, "Warning, android_id is null or empty");
					}
				}
			}
			
			// 10、channel 渠道号+InstallUUID
			String kChannel = AppInfo.getChannel();
			// Joins channel and install UUID into one field; for example, "gp" and "abc" give
			// "gp&abc".
			kChannel += "&";
			kChannel += AppInfo.getInstallUUID();
			
			// 11、cputype cpu类型
			String kCPUType = Util.getCPUType(mActivity);
			if(kCPUType == null || kCPUType.isEmpty())
			{
				if(AppInfo.isDebugMode())
				{
					Log.w(TAG, "Warning, cpu_type is null or empty");
				}
			}
			
			// 12、devicemodel 设备型号
			String kDeviceModel = DeviceInformation.GetParams("device_name");
			if(kDeviceModel == null || kDeviceModel.isEmpty())
			{
				kDeviceModel = Util.getDeviceModel();
				if(kDeviceModel == null || kDeviceModel.isEmpty())
				{
					if(AppInfo.isDebugMode())
					{
						Log.w(TAG, "Warning, device_model is null or empty");
					}
				}
			}
			
			// 13、设备制造商
			String kManufacturer = DeviceInformation.GetParams("device_manufacturer");
			if(kManufacturer == null || kManufacturer.isEmpty())
			{
				kManufacturer = Util.getManufacturer();
				if(kManufacturer == null || kManufacturer.isEmpty())
				{			
					if(AppInfo.isDebugMode())
					{
						Log.w(TAG, "Warning, device_manufacturer is null or empty");
					}
				}
			}
			// Field 12 likewise carries model and manufacturer joined by "&".
			kDeviceModel += "&";
			kDeviceModel += kManufacturer;
			
	        if (mScriptingBackend == null || mScriptingBackend.isEmpty())
	        {
	            // Replacing null with "" makes field 32 an empty field instead of the text "null".
	            mScriptingBackend = "";
				if(AppInfo.isDebugMode())
				{
					Log.w(TAG, "Warning, scripting backend is null or empty");
				}
	        }
	           
			// Field 5 is a fixed tag. Inserting or removing a field shifts every later position
			// that the receiver reads.
			String strLog = kAppVersionCode + "|"
					+ kClientVersion + "|"
					+ kLogIndex + "|"
					+ kCurrentTime + "|"
                    + "unity2017_launch_log|"
					+ kGPSAdId + "|"
					+ kMACMD5 + "|"
					+ kAndroidId + "|"
					+ kChannel + "|"
					+ kCPUType + "|"
					+ kDeviceModel + "|"
					+ mLogStepDesc + "|"
					+ mLogErrorDesc;

			// A null extra info is replaced by a default instance, so fields 14–31 carry its
			// default values.
			if(extraInfo == null)
			{
				extraInfo = new SDKReportClientBridge.LogExtraInfo();
			}

			// 14、UnzipTotalTimeMS
			strLog += "|";
			strLog += extraInfo.mUnzipTotalTimeMS;

			// 15、UnzipErrorFile
			strLog += "|";
			strLog += extraInfo.mUnzipErrorFile;

			// 16、FreeDiskspace 磁盘空余空间
			strLog += "|";
			strLog += extraInfo.mFreeDiskspace;
			
			// 17、TotalDiskspace 磁盘总共空间
			strLog += "|";
			strLog += extraInfo.mTotalDiskspace;

			// 18、PackageSize 安装包大小
			strLog += "|";
			strLog += extraInfo.mPackageSize;

			// 19、AppSize 解压安装应用大小
			strLog += "|";
			strLog += extraInfo.mAppSize;

			// 20、DataSize 应用data目录大小
			strLog += "|";
			strLog += extraInfo.mDataSize;

			// 21、CacheSize
			strLog += "|";
			strLog += extraInfo.mCacheSize;

			// 22、OSVersion
			strLog += "|";
			strLog += AppInfo.getOSVersion();

			// 23、EngineVersion
			strLog += "|";
			strLog += AppInfo.getEngineVersion();

			// 24、EngineInnerversion
			strLog += "|";
			strLog += AppInfo.getEngineInnerversion();

			// 25、UnzipVersion
			strLog += "|";
			strLog += extraInfo.mUnzipVersion;

			// 26、CPUMaxFreq
			strLog += "|";
			strLog += extraInfo.mCPUMaxFreq;

			// 27、SystemMemory
			strLog += "|";
			strLog += extraInfo.mSystemMemory;

			// 28、AvailableMemory
			strLog += "|";
			strLog += extraInfo.mAvailableMemory;

			// 29、PSSBegin
			strLog += "|";
			strLog += extraInfo.mPSSBegin;

			// 30、PSSEnd
			strLog += "|";
			strLog += extraInfo.mPSSEnd;

			// 31、ThreadCount
			strLog += "|";
			strLog += extraInfo.mThreadCount;

            // 32、scripting backend
			strLog += "|";
			strLog += mScriptingBackend;

            // 33、GetAPKUUId
			strLog += "|";
			strLog += AppInfo.getAPKUUId();

            // 34、LaunchCount
			strLog += "|";
			strLog += AppInfo.getLaunchCount();

            // 35、SceneName
			strLog += "|";
			strLog += AppInfo.getSceneName();

            // 36、SceneProcessId
			strLog += "|";
			strLog += AppInfo.getSceneProcessId();

            // 37、SceneSessionId
			strLog += "|";
			strLog += AppInfo.getSceneSessionId();

            // 38、ExtractUUId
			strLog += "|";
            strLog += AppInfo.getExtractUUId(mActivity);
			
			return strLog;
		}
		
		/**
		 * Frames a record as a type byte of 2, the payload byte length in ASCII decimal followed
		 * by a comma, the payload, and 10 trailing zero bytes. For example, a 120-byte payload
		 * gives "120," (4 bytes) and a buffer of 1 + 4 + 120 + 10 = 135 bytes. The length counts
		 * encoded bytes, not characters.
		 */
		private byte[] WrapBuffer(String strLog)
		{
			// 包数据格式: 包头类型(1字节) + "len," + 内容, 末尾多留10字节
			byte[] bytes = strLog.getBytes();
			int len = bytes.length;
			String s_len = len + ",";
			byte[] len_bytes = s_len.getBytes();
			int len_bytes_len = len_bytes.length;
			
			byte[] BUFFER = new byte[1 + len_bytes_len + len + 10];

			// 包头类型
			BUFFER[0] = 2;
			
			// 逗号之前是len
			System.arraycopy(len_bytes, 0, BUFFER, 1, len_bytes_len);
			
			// 逗号之后才是发的内容
			System.arraycopy(bytes, 0, BUFFER, 1 + len_bytes_len, len);
			return BUFFER;
		}
		
		@Override
		public void run() {
			
			// 等待DeviceInformation完成及scripting backend设置, 最多约1秒
			try
			{
				// The check runs before each sleep, and the loop stops once i_count exceeds 20.
				// That allows 21 sleeps of 50 ms, about 1.05 s, after which sending proceeds
				// whether or not the conditions were met.
				int i_max_count = 20;
				int i_count = 0;
				do
				{
					if(DeviceInformation.IsFinished() && mScriptingBackend != null && mScriptingBackend.length() > 0)
						break;
					if(i_count > i_max_count)
						break;
					
					try
					{
						Thread.sleep(50);
					}
					catch(Throwable ex)
					{
					}
					
					i_count++;
				}
				while(true);
			}
			catch(Throwable ex)
			{
			}
			
			// The pass counter rises after each pass and the loop stops once it exceeds 40. That
			// gives 41 passes with 50 ms between them, even when nothing is queued.
			int i_max_count = 40;
			int i_count = 0;
			do
			{
				try
				{
					// Send Socket
					try
					{
						// The wait lock is taken before the send lock, as elsewhere. The wait lock
						// is released right after the handoff, so producers can keep queuing while
						// this pass sends.
						mWaitSendLock.lock();
						mNewSendLock.lock();
						mNewSendList.addAll(mWaitSendList);
						mNewSendLock.unlock();
						mWaitSendList.clear();
						mWaitSendLock.unlock();
						
						mNewSendLock.lock();
						for(int i = 0; i < mNewSendList.size(); i++)
						{
							// Up to three attempts to open a connection. The Socket(host, port)
							// constructor connects before returning. A connected socket leaves the
							// loop through the break and is kept; otherwise it is closed and set
							// to null before the next attempt.
							int retryTimes = 3;
							
							long currentSend = mSendCount.addAndGet(1);
							long addCount = mAddCount.get();
							Socket socket = null;
							while (retryTimes-- > 0)
							{
								try
								{
									socket = new Socket(AppInfo.getReportIP(),
											AppInfo.getReportPort());
								} catch (Throwable e)
								{
									Log.e(TAG, currentSend + "/" + addCount + ", " + "create report socket Throwable: " + e.toString());
									continue;
								}
								
								try
								{
									socket.setReuseAddress(true);
								} catch (Throwable ex)
								{
								}

								try
								{
									socket.setKeepAlive(true);
								} catch (Throwable ex)
								{
								}

								try
								{
									socket.setTcpNoDelay(true);
								} catch (Throwable ex)
								{
								}

								try
								{
									socket.setSoTimeout(1000);
								} catch (Throwable ex)
								{
								}

								try
								{
									// 50ms Check isConnected
									int cur_count = 0;
									// Polls isConnected up to 11 times, 50 ms apart, before giving
									// up on this attempt.
									int max_count = 10;
									do
									{
										if (socket.isConnected())
										{
											break;
										}
										
										try
										{
											if (cur_count > max_count)
											{
												break;
											}

											Thread.sleep(50);
										} catch (Throwable ex)
										{
										}
										
										cur_count++;
									}
									while (true);

									if (socket.isConnected())
									{
										break;
									}
								} catch (Throwable ex)
								{
									Log.e(TAG, currentSend + "/" + addCount + ", " + "create report socket Throwable: " + ex.toString());
									continue;
								} 

								try
								{
									socket.close();
								} catch (Throwable ex)
								{
								}
								socket = null;
							}
							
							// The do-while(false) lets a null socket skip the write with break.
							// Each item uses its own connection, closed after one write.
							do
							{
								if (socket == null)
								{
									// 网络错误
									Log.e(TAG, currentSend + "/" + addCount + ", " + "create report socket failed");
									break;
								}

								OutputStream outputStream = null;
								try
								{
									SDKReportClientItem item = mNewSendList.get(i);
									// The sequence field written is currentSend, the running send
									// counter, not the item's stored index.
									byte[] kWriteBuff = WrapBuffer(WrapLog(item.mLogStepDesc, item.mLogErrorDesc, (int)currentSend, item.mCurrentTime, item.mLogExtraInfo));
									outputStream = socket.getOutputStream();
									outputStream.write(kWriteBuff);
									outputStream.flush();
								}
								catch (Throwable ex)
								{
									// 系统错误
									Log.e(TAG, currentSend + "/" + addCount + ", " + "report socket write Throwable: " + ex.toString());
								}

								try
								{
									if (outputStream != null)
									{
										outputStream.close();
									}
								} catch (Throwable ex)
								{
								}
								
								try
								{
									if (!socket.isClosed())
									{
										socket.close();
									}
								} catch (Throwable ex)
								{
								}
							}
							while(false);
						}
						
						// The list is cleared whether or not each write succeeded, so an item
						// whose three connection attempts all failed is not retried.
						mNewSendList.clear();
						mNewSendLock.unlock();
					} catch (Throwable ex)
					{
						break;
					}
					
					// 50毫秒后再尝试发一次
					try
					{
						Thread.sleep(50);
					}
					catch(Throwable ex)
					{
					}
					
					// 最多41轮, 每轮之间等待50毫秒
					i_count++;
					if(i_count > i_max_count)
					{
						break;
					}
				}
				catch(Throwable ex)
				{
					break;
				}
			}
			while(true);
			
			// Cleared under the wait lock, so an item queued after the last pass starts a fresh
			// thread here; later SendReport or IsRunning calls start one as well.
			mWaitSendLock.lock();
			mThreadIsRunning.set(false);
			if(mWaitSendList.size() > 0)
			{
				CheckSendReportThread();
			}
			mWaitSendLock.unlock();
		}
	}
}
