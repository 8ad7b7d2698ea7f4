/*
 * A bound Android service that receives files from a peer over several TCP listening sockets and
 * writes them under a save path. onBind reads its settings from the intent and starts a thread
 * that creates two pools and binds one socket per thread on ports counting down from the base
 * port, each with its own accept loop. Each connection goes to getFile, whose UTF header names a
 * single file, a merged batch or the finish marker; merged batches are later split on
 * executorService through ZipUtils. The isFinished flag and the atomic batch counters are shared
 * by the accept loops, the split tasks and the finish handling, and all events go to the listener
 * registered through the binder.
 */
package com.privotix.wifip2p;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.MobaGameUnityActivity;
import com.privotix.unityplugin.Utile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferServer extends Service {

    private final static String TAG = "P2PTransferServer";
    public static String persistentDataPath;
    /**
     * One socket per listening port; index i is bound to port - i, and a slot stays null if its
     * bind failed.
     */
    private ServerSocket[] serverSockets;
    private OnStateChangeListener onStateChangeListener;
    /**
     * Highest port of the range; replaced by the "port" extra in onBind.
     */
    private int port = 16876;
    private final int kMBUnit = 1024 * 1024;
    private String savePath = "";
    /**
     * lastTime and deltaBytes form the current speed window, transBytes counts all bytes received,
     * and totalBytes is only passed on to the listener.
     */
    private long lastTime = 0L;
    private long deltaBytes = 0L;
    private long transBytes = 0L;
    private long totalBytes = 0L;

    /**
     * executorService runs split tasks on two threads; serverService runs one accept loop per
     * bound port.
     */
    private ExecutorService executorService;
    private ExecutorService serverService;

    private boolean useNewOpt = false;
    /**
     * Not a lock: counts split tasks now running, and the finish handler waits while it is above
     * zero.
     */
    private AtomicInteger unzipingMutex = new AtomicInteger(0);
    /**
     * Merged batches whose receipt has begun; also gives each temporary batch file its numeric
     * suffix.
     */
    private AtomicInteger totalZipCount = new AtomicInteger(0);
    private AtomicInteger totalZipCountRecv = new AtomicInteger(0);
    private long startTime = 0;
    private Thread transferThread = null;
    /**
     * Stops the accept loops and any new split; set by the finish marker, a failed split or
     * onDestroy.
     */
    private boolean isFinished = false;
    private int cacheSize = 1024*512;
    /**
     * Socket receive buffer size; onBind raises it to at least 8 MB.
     */
    private int bufferSize = 1024*1024*2;
    /**
     * Empty until the first handled connection; afterwards only that peer address is served.
     */
    private String remoteIP = "";
    private String localIP = "";
    private int threadCount;
    /**
     * Compared in onProgress with megabytes received, so read here as megabytes of free disk.
     */
    private long freedisk = 0;


    private int tryBindTimes = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Example with port 16876 and threadCount 2: sockets on 16876 and 16875. A failed bind is
     * logged and the next port is tried; StartServerSuccess is reported if any port bound.
     */
    private void bindToServerPort() {
        boolean isSucess = false;
        serverSockets = new ServerSocket[threadCount];
        for (int i = 0; i < threadCount; i++) {
            try {
                final ServerSocket serverSocket = new ServerSocket(port - i);
                // Ranks bandwidth above latency above connection time.
                serverSocket.setPerformancePreferences(0, 1, 2);
                serverSocket.setSoTimeout(20000);
                serverSockets[i] = serverSocket;
                serverService.execute(new Runnable() {
                    @Override
                    public void run() {
                        while (!isFinished) {
                            try {
                                Socket socket = serverSocket.accept();
                                socket.setReceiveBufferSize(bufferSize);
                                // remoteIP is set only after getFile returns, so connections
                                // arriving in parallel on several ports are all served before the
                                // peer address is fixed.
                                if(!TextUtils.isEmpty(remoteIP) && !socket.getInetAddress().getHostAddress().equals(remoteIP)){
                                    socket.close();
                                } else {
                                    getFile(socket);
                                    remoteIP = socket.getInetAddress().getHostAddress();
                                }
                            } catch (Throwable e) {
                                // the 20 s accept timeout only lets the loop look at isFinished again
                                if (!isFinished && !e.toString().contains("Socket closed") && !(e instanceof SocketTimeoutException)) {
                                    // The port is added so the failing socket can be told apart.
                                    onStateChange(P2PTransferStatus.TransferError, e.toString() + " " + "getLocalPort: " + serverSocket.getLocalPort());
                                }
                            }
                        }
                    }
                });

                isSucess = true;
            } catch (Throwable e) {
                onLogReport("bindToServerPort err : " + e);
            }
        }
        onStateChange(isSucess ? P2PTransferStatus.StartServerSuccess : P2PTransferStatus.StartServerFailed, "");
    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            // A failure here is ignored so the service still binds.
            AndroidUtile.initGPM(getApplication(), MobaGameUnityActivity.class.getCanonicalName(), false);
        } catch (Throwable e) {
        }
        try {
            if (intent != null) {
                // The second argument of each getter is the value used when the extra is missing.
                threadCount = intent.getIntExtra("threadCount", 2);
                savePath = intent.getStringExtra("savePath");
                persistentDataPath = intent.getStringExtra("persistentDataPath");
                port = intent.getIntExtra("port", 16876);
                totalBytes = intent.getLongExtra("totalBytes", 0);
                cacheSize = intent.getIntExtra("cacheSize", 1024 * 512);
                bufferSize = intent.getIntExtra("bufferSize", 1024 * 1024 * 16);
                useNewOpt = intent.getBooleanExtra("useNewOpt",false);
                // Example: a 4 MB extra becomes 8 MB, while the 16 MB default is kept.
                if (bufferSize <= 1024 * 1024 * 8) {
                    bufferSize = 1024 * 1024 * 8;
                }
                localIP = intent.getStringExtra("receiverIP");
                isFinished = false;
                freedisk = AndroidUtile.GetFreeDiskSpace();
                // The save list is deleted so that split tasks of this session append to a fresh
                // file.
                File fileList = new File(String.format("%s%s", savePath, "P2PSavefileList.txt"));
                if(fileList.exists()){
                    fileList.delete();
                }
            }
            onLogReport("onBind:  \u93c8\u5d85\u59df\u7ed4\ue21a\u7d11\u6fee\u5b29\u7c21"+ savePath + "cacheSize :" + cacheSize + "threadCount :" +threadCount);
            // Runs even when the intent is null, using the field defaults.
            startListener();
        } catch (Throwable e) {
        }
        // The binder is returned even if setup threw, so the client can still register its
        // listener.
        return binder;
    }

    private void startListener() {
        // Pools are created before bindToServerPort because it submits each accept loop to
        // serverService at once.
        transferThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    executorService = Executors.newFixedThreadPool(2, new HighPriorityThreadFactory(Thread.MAX_PRIORITY - 1));
                    serverService = Executors.newFixedThreadPool(threadCount, new HighPriorityThreadFactory(Thread.MAX_PRIORITY));
                    bindToServerPort();
                } catch (Throwable e) {
                }
            }
        });
        transferThread.start();
        transferThread.setPriority(Thread.MAX_PRIORITY);
    }


    /**
     * //上传者发送过来  开始发送文件 创建文件并写入
     */
    void getFile(Socket socket) {
        // Handles one connection: a UTF header followed by raw bytes until the peer closes the
        // stream.
        DataInputStream dataInputStream = null;
        String fileName = "";
        DataOutputStream fileOut = null;
        File f = null;
        boolean merge = false;
        String[] headerParts = null;
        String allFileName = null;
        try {
            // The first connection starts the clock and the first speed window.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
                lastTime = startTime;
            }
            dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            fileName = dataInputStream.readUTF();
            // Whatever follows "p2pfinish" in the header is passed on as the success message.
            if (fileName.startsWith("p2pfinish")) {
                // waits up to 6 s for the merged batches still being received or split; a batch
                // on another port may not even be read yet, so the first check comes after a pause
                long totalTime = 0L;
                // At most ten sleeps of 600 ms before success is reported anyway.
                do {
                    Thread.sleep(600);
                    totalTime += 600;
                } while ((totalZipCountRecv.get() < totalZipCount.get() || unzipingMutex.get() > 0) && totalTime < 6000);
                // a download that failed on the way has reported its error already
                if (!isFinished) {
                    isFinished = true;
                    onStateChange(P2PTransferStatus.TransferSuccess, fileName.replace("p2pfinish", ""));
                }
                return;
            }
            // A merged header ends with ':'; when "###:###" splits it into exactly two parts, the
            // second is the name:length list that ZipUtils cuts into pairs, and otherwise the
            // whole header is used as that list and allFileName stays null.
            if (fileName.endsWith(":"))        // 如果包含：是合并文件
            {
                merge = true;
                headerParts = fileName.split("###:###");
                if (headerParts.length == 2) {
                    allFileName = headerParts[0];
                    fileName = headerParts[1];
                }
            }
            if (merge) {
                // Example: successive batches are written to P2PTransferMerge0, P2PTransferMerge1
                // and so on; the increment also makes the finish handler wait for this batch.
                f = new File(savePath + ZipUtils.MergeFileName + totalZipCount.getAndIncrement());
            } else {
                // fileInside throws for a name that resolves outside savePath, which lands in the
                // catch below.
                f = ZipUtils.fileInside(savePath, fileName);
            }
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            // divide is false here: the file is announced before its data arrives.
            onDivideFileAsync(f.getName(), fileName, false);
            fileOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
            byte[] buffer = new byte[cacheSize];
            int n = 0;
            while ((n = dataInputStream.read(buffer)) != -1) {
                fileOut.write(buffer, 0, n);
                // Several accept threads share these counters, so the updates and onProgress run
                // under the service's monitor.
                synchronized (this) {
                    deltaBytes += n;
                    transBytes += n;
                    onProgress();
                }
            }
        } catch (Throwable e) {
            // The partial file is removed, so a failed merged batch is not queued for splitting.
            if (f != null && f.exists())
                f.delete();
            onLogReport("getfile err " + e);
        } finally {
            try {
                if (dataInputStream != null)
                    dataInputStream.close();
                if (fileOut != null)
                    fileOut.close();
                if (socket != null)
                    socket.close();
                // The split is queued only after the streams are closed, so the whole batch is on
                // disk when the task reads it.
                if (merge) {
                    if (f != null && f.exists()) {
                        if (!isFinished) {
                            executorService.execute(splitFile(f, fileName, allFileName));
                        }
                    }
                }
            } catch (Throwable e) {
                onStateChange(P2PTransferStatus.DownloadError, e.toString());
                isFinished = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Set first so the accept loops exit and the "Socket closed" errors from closing below
            // are not reported.
            isFinished = true;
            if (transferThread != null && !transferThread.isInterrupted()) {
                transferThread.interrupt();
                transferThread = null;
            }

            if (executorService != null && !executorService.isShutdown()) {
                executorService.shutdown();
            }
            if (serverService != null && !serverService.isShutdown()) {
                serverService.shutdown();
            }

            if (serverSockets != null) {
                for (ServerSocket serverSocket : serverSockets) {
                    if (serverSocket != null && !serverSocket.isClosed())
                        serverSocket.close();
                }
            }
        } catch (Throwable e) {

        }
    }

    /**
     * No-op before registerCallback; exceptions thrown by the listener are only logged.
     */
    private void onStateChange(P2PTransferStatus status, String msg) {
        if (onStateChangeListener != null) {
            try {
                onStateChangeListener.onStateChange(status.getValue(), msg);
            } catch (Throwable e) {
                Utile.LogWarn("P2PTransferServeronStateChange :" + e);
            }
        }
    }

    private void onProgress() {
        long currentTime = System.currentTimeMillis();
        // Throttles reports to one per 1.5 s window.
        if (currentTime - lastTime < 1500.0f) return;
        double increasedMB = deltaBytes / (double) kMBUnit;
        // Example: 30 MB received over 2000 ms gives 15 MB/s.
        double speedMb = increasedMB / ((currentTime - lastTime) / 1000.0);
        lastTime = currentTime;
        deltaBytes = 0L;

        // Example: freedisk 1000 with 700 MB received gives 700 + 350 = 1050, so NoSpace is
        // reported at every window while this holds; the copy itself goes on.
        if (freedisk < transBytes / kMBUnit + 350) {
            onStateChange(P2PTransferStatus.NoSpace, "");
        }

        if (onStateChangeListener != null) {
            try {
                onStateChangeListener.onProgress(transBytes, totalBytes, speedMb);
            } catch (Throwable e) {
                Utile.LogWarn("P2PTransferServeronProgress :" + e);
            }
        }
    }

    /**
     * Passes the listener a file name, its batch name and whether splitting is starting.
     */
    private void onDivideFileAsync(String fileName, String allFileName, boolean divide) {
        if (onStateChangeListener != null) {
            try {
                onStateChangeListener.onDivideFileAsync(fileName, allFileName, divide);
            } catch (Throwable e) {
                Utile.LogWarn("P2PTransferServeronDivideFileAsync :" + e);
            }
        }
    }

    private void onLogReport(String log) {
        if (onStateChangeListener != null) {
            try {
                onStateChangeListener.onLogReport(log);
            } catch (Throwable e) {
                Utile.LogWarn("P2PTransferServeronLogReport :" + e);
            }
        }
    }

    /**
     * Builds the task that splits one merged batch; isFinished is checked when the task runs, not
     * when it is queued.
     */
    private Runnable splitFile(final File f, final String mergeInfo, final String allFileName) {


        return new Runnable() {
            @Override
            public void run() {

                final String fileName = f.getName();
                String fileInfo = " fileName :" + fileName + " length :" + f.length();

                if (isFinished) {
                    return;
                }

                // Raised before the split and lowered after it, whether the split succeeded or
                // failed.
                unzipingMutex.incrementAndGet();
                try {

                    onLogReport("\u7459\uff45\u5e07\u5bee\ufffd\u6fee\ufffd SplitFile_Mmap" + fileInfo);

                    onDivideFileAsync(fileName, allFileName, true);
                    // useNewOpt selects the variant that also keeps the save list.
                    if (useNewOpt) {
                        ZipUtils.SplitFile_MmapNew(f, persistentDataPath, savePath, mergeInfo);
                    } else {
                        ZipUtils.SplitFile_Mmap(f, persistentDataPath, savePath, mergeInfo);
                    }

                } catch (Throwable e) {
                    onLogReport(fileInfo + "run:  split failed e:" + e);
                    onStateChange(P2PTransferStatus.DownloadError, fileInfo + " split failed " + e);
                    isFinished = true;
                }
                unzipingMutex.decrementAndGet();

                // The temporary batch file is deleted whether the split succeeded or not.
                if (f.exists()) {
                    f.delete();
                }
                // Counted after a failure too, so the finish handler can stop waiting.
                totalZipCountRecv.getAndIncrement();

                onLogReport("\u7459\uff45\u5e07\u7f01\u64b4\u6f6b SplitFile_Mmap" + fileInfo);
            }
        };
    }


    /**
     * Its only method stores the listener; a later registration replaces the earlier one.
     */
    private final IP2PAidlInterface.Stub binder = new IP2PAidlInterface.Stub() {

        @Override
        public void registerCallback(OnStateChangeListener listener) throws RemoteException {
            onStateChangeListener = listener;
        }
    };
}
