/*
 * Bound Android service that sends the files named in a list file to a receiver over TCP, on
 * background threads. onBind reads the address, ports and buffer sizes from the intent, then
 * starts a reader thread that walks diffP2PfileList.txt. In that list, lines of only digits are
 * module IDs and other lines are files under persistentDataPath. Files are grouped into batches
 * that go to a fixed thread pool as each batch fills, and each batch job opens its own socket,
 * writes a text header with names and sizes, then streams the files' bytes back to back. The
 * reader and pool threads share totalCount (jobs queued), deltaCount (jobs ended) and
 * checkComplete (list fully read), and the job that ends last sends a single p2pfinish message on
 * a fresh socket.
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
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class TransferClient extends Service {
    private static final String TAG = "P2PTransferClient";
    /**
     * Prefix joined to each listed name with no separator added, so it must end with one.
     */
    static public String persistentDataPath;
    StringBuilder filesInfo;
    private OnStateChangeListener onStateChangeListener;
    public ArrayList<String> fileList = new ArrayList<>();
    private int bufferSize;
    private int cacheSize;
    private int sendTimeout = 10000;
    public ExecutorService sendFileThread;
    /**
     * Highest receiver port; connect counts down from it across threadCount ports.
     */
    private int port = 16876;
    private String localIP;
    private int threadCount;
    private String zipPath;
    private volatile boolean checkComplete = false;
    private int zip_cnt = 0;
    private final int kMBUnit = 1024 * 1024;
    // Connection attempts per socket, 500 ms apart after a failure.
    private final int kConnectTries = 20;
    /**
     * Jobs that have ended, failed ones included; compared with totalCount to detect the finish.
     */
    private AtomicInteger deltaCount = new AtomicInteger(0);
    /**
     * Claimed by compareAndSet so only one job sends the finish message, even if several see the
     * count reached.
     */
    private final AtomicBoolean finishSent = new AtomicBoolean(false);
    /**
     * Jobs queued so far; only the reader thread increments it.
     */
    private int totalCount = 0;
    private long lastTime = 0;
    private long now = 0;
    /**
     * Bytes sent since the last progress report; reset by onProgress when it reports.
     */
    private long deltaBytes = 0;
    private long totalBytes = 0;
    private long transBytes = 0;
    /**
     * Zero means no job has started yet; the first job to run sets it.
     */
    private long startTime = 0;
    String regex = "\\.[^.]+$";
    Pattern pattern = Pattern.compile(regex);
    private String transferFileSuffix = ".pdl";
    private InetSocketAddress mAddress = null;
    String remoteIP;
    /**
     * Bytes listed in the current batch, reset when the batch is cut.
     */
    int totalLength = 0;
    /**
     * A list line made only of digits is a module ID, not a file.
     */
    private String match = "\\d+";
    /**
     * Most recent module ID, held back from moduleIDs until the next ID or the final batch.
     */
    private String lastModuleId = "";
    private StringBuilder moduleIDs = new StringBuilder(1000);
    /**
     * Ever-growing counter; its value modulo threadCount picks the port for each connection
     * attempt.
     */
    private AtomicInteger diffPort = new AtomicInteger(0);
    /**
     * Index in fileList where the batch being filled begins.
     */
    private int file_idx = 0;
    /**
     * Failed batch sends since the last successful one.
     */
    private int errorCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Only exposes registerCallback; every report in this class goes through the listener stored
     * here.
     */
    private final IP2PAidlInterface.Stub binder = new IP2PAidlInterface.Stub() {

        @Override
        public void registerCallback(OnStateChangeListener cb) throws RemoteException {
            // Replaces any earlier listener; until one is set, state, progress and log reports are
            // dropped.
            onStateChangeListener = cb;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        try {
            // Failures here are ignored so that binding goes on.
            AndroidUtile.initGPM(getApplication(), MobaGameUnityActivity.class.getCanonicalName(), false);
        } catch (Throwable t) {
        }
        try {

            // With no intent, every field keeps its default; threadCount stays 0, so
            // newFixedThreadPool throws and the catch below only logs it in debug builds.
            if (intent != null) {
                remoteIP = intent.getStringExtra("receiverIP");
                port = intent.getIntExtra("receiverPort", 36876);
                localIP = intent.getStringExtra("senderIP");
                onLogReport("onBind:  " + remoteIP);
                persistentDataPath = intent.getStringExtra("persistentDataPath");
                //允许同时发送的线程数，默认是2
                this.threadCount = intent.getIntExtra("threadCount", 2);
                this.zipPath = intent.getStringExtra("zipPath");
                //库的总大小
                this.totalBytes = intent.getLongExtra("totalBytes", 0);
                transferFileSuffix = intent.getStringExtra("transferFileSuffix");
                //设置缓存字节大小
                cacheSize = intent.getIntExtra("cacheSize", 4 * 1024 * 1024);
                // Requested sizes at or below 8 MiB are raised to 8 MiB, e.g. 4 MiB becomes 8 MiB;
                // this becomes each socket's send buffer size.
                bufferSize = intent.getIntExtra("bufferSize", 16 * 1024 * 1024);
                if (bufferSize <= 8 * 1024 * 1024) {
                    bufferSize = 8 * 1024 * 1024;
                }
            }

            filesInfo = new StringBuilder(60100);
            // The pool is created before the reader thread starts, because getFilePath queues
            // batches on it while the list is still being read.
            sendFileThread = Executors.newFixedThreadPool(threadCount, new HighPriorityThreadFactory(Thread.MAX_PRIORITY));
            Thread fileListThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // zipPath is joined directly to the name, so it must end with a separator.
                    File file = new File(zipPath + "diffP2PfileList.txt");
                    try {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                        try {
                            String tempString = "";
                            while ((tempString = bufferedReader.readLine()) != null) {
                                if (TextUtils.isEmpty(tempString)) {
                                    continue;
                                }
                                // Each line either records a module ID or adds a file, and may
                                // queue a full batch.
                                getFilePath(tempString);
                            }
                            // totalCount is still 0 only if no batch was cut while reading the
                            // list. In that case diffP2PfileListT.txt is also sent as a single
                            // file, counted like a batch so the finish waits for it too.
                            Runnable singleJob = null, lastJob = null;
                            if (totalCount == 0) {
                                File listFile = new File(zipPath + "diffP2PfileListT.txt");
                                // 创建一个子线程来处理文件
                                totalCount++;
                                singleJob = sendFile(listFile);

                            }
                            // Files added since the last cut form the final batch, which also
                            // carries the held-back module ID.
                            if (file_idx < fileList.size()) {
                                // 创建一个子线程来处理文件
                                moduleIDs.append(lastModuleId).append(";");
                                totalCount++;
                                lastJob = sendMergeFile(file_idx, fileList.size(), filesInfo.toString(), moduleIDs.toString());
                                // 重置变量
                                moduleIDs.setLength(0);
                                // Marks every listed file as assigned to a batch.
                                file_idx = fileList.size();
                            }
                            if (singleJob == null && lastJob == null) {
                                // The last batch was cut on the list's last line and may have
                                // ended already: a job for no file only counts itself and checks
                                // the finish.
                                totalCount++;
                                singleJob = sendFile(new File(""));
                            }
                            // Set once every job is counted and before the last ones run, so
                            // whichever job ends last sends the finish signal.
                            checkComplete = true;
                            if (singleJob != null) {
                                sendFileThread.execute(singleJob);
                            }
                            if (lastJob != null) {
                                sendFileThread.execute(lastJob);
                            }
                        } catch (Throwable t) {
                            try {
                                // Rethrows after the finally closes the reader; the outer catch
                                // turns it into StartClientFailed.
                                throw t;
                            } finally {
                                bufferedReader.close();
                            }
                        }
                        // Reached only when reading succeeded; the error path closes the reader in
                        // the finally above.
                        bufferedReader.close();
                    } catch (Throwable t) {
                        try {
                            throw t;
                        } catch (Throwable t2) {
                            onStateChange(P2PTransferStatus.StartClientFailed, "Read fileList Failed " + t2);
                        }
                    }
                }
            });
            fileListThread.setPriority(8);
            fileListThread.start();

        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onBind ," + "error" + e.toString());
            }
        }
        // The binder is returned even if setup failed, so the client can still register its
        // callback.
        return binder;
    }
    //获取需要发送的文件列表

    private void getFilePath(String fileName) {
        try {
            if (fileName.matches(match)) {
                if (!TextUtils.isEmpty(lastModuleId)) {
                    moduleIDs.append(lastModuleId).append(";");
                }

                lastModuleId = fileName;
                return;
            }
            File file = new File(persistentDataPath + fileName.trim());
            // Missing or unreadable files are logged and left out of both fileList and the header.
            if (!file.exists() || !file.canRead()) {
                onLogReport(" file cant read name :" + file.getName() + file.exists() + file.canRead());
                return;
            }
            long length = file.length();
            fileList.add(fileName.trim());
            int len = fileList.size();
            // Sizes are summed in an int, so a batch is cut before the sum can grow far past 40
            // MiB. For files of 30 MiB and 15 MiB, the second file brings the sum to 45 MiB and
            // cuts a batch holding both.
            totalLength = (int) (totalLength + length);
            // The header lists each file's path relative to persistentDataPath, followed by its
            // size, each item ending in a colon.
            String relativeName = file.getAbsolutePath().replace(persistentDataPath, "");
            filesInfo.append(relativeName).append(":").append(file.length()).append(":");
            // The length cap keeps the header within writeUTF's limit of 65535 encoded bytes when
            // names are ASCII.
            if (totalLength > 40 * 1024 * 1024 || (filesInfo.length() + moduleIDs.length()) > 61000) {
                totalCount++;
                // 创建一个子线程来处理文件
                totalLength = 0;
                // The batch covers fileList indices from file_idx up to len, not including len;
                // the header strings are copied here, so the builders can be replaced afterwards.
                sendFileThread.execute(sendMergeFile(file_idx, len, filesInfo.toString(), moduleIDs.toString()));
                file_idx = len;
                // 重置变量
                filesInfo.setLength(0);
                moduleIDs.setLength(0);
                filesInfo = new StringBuilder(60100);
                moduleIDs = new StringBuilder(1000);

            }
        } catch (Throwable err) {
            Utile.LogWarn("getFilePath error ,fileName:  " + fileName + err);
        }
    }


    /**
     * Job that sends one file, name first, on its own socket. A file that does not exist is
     * counted as done without connecting.
     */
    private Runnable sendFile(final File file) {
        return new Runnable() {
            private Socket socket = null;

            public void CheckFinish() {
                // Runs after every job. The signal is only sent once the list is fully read and
                // all counted jobs have finished, and only by one job.
                if (checkComplete && deltaCount.get() >= totalCount && finishSent.compareAndSet(false, true)) {
                    //发送结束，发送结束信号
                    double timeTotal = (System.currentTimeMillis() - startTime) / 1000.0;
                    DataOutputStream out;

                    try {
                        if (!createConnection()) {
                            return;
                        }
                        out = new DataOutputStream(socket.getOutputStream());
                        // Finish message is "p2pfinish<seconds>;<MiB/s>". For example, 100 MiB
                        // in 20 s gives "p2pfinish20.00;5.00".
                        out.writeUTF(String.format("p2pfinish%.2f;%.2f", timeTotal, (totalBytes / (double) kMBUnit) / timeTotal));
                        // Empties the shared list once the finish message is written.
                        fileList.clear();
                        out.flush();
                        out.close();
                        socket.close();
                        onStateChange(P2PTransferStatus.TransferSuccess, "");
                    } catch (Throwable ee) {
                        closeQuietly(socket);
                        onStateChange(P2PTransferStatus.TransferError, "p2pfinish failed " + ee);
                    }
                }
            }

            private boolean createConnection() {
                // Connection failures are not logged here, since connect(false) only reports
                // TransferError after the last try.
                socket = connect(false);
                return socket != null;
            }

            @Override
            public void run() {
                // Also covers the empty-path job queued when no other job would end after the list
                // is read.
                if (!file.exists()) {
                    deltaCount.getAndIncrement();
                    CheckFinish();
                    return;
                }

                if (!createConnection()) {
                    // connect has already reported TransferError here; this job is not counted in
                    // deltaCount.
                    return;
                }
                DataInputStream inputStream = null;
                try {
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                        lastTime = startTime;
                    }
                    inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());

                    // The name goes as a length-prefixed writeUTF string; the raw bytes follow
                    // until the socket closes.
                    out.writeUTF(file.getName());
                    out.flush();

                    // Each job allocates its own buffer of cacheSize bytes (4 MiB by default).
                    byte[] buffer = new byte[cacheSize];
                    int c = 0;
                    while ((c = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, c);
                        // Pool threads update the same counters, so the updates and the progress
                        // check share one lock.
                        synchronized (TransferClient.this) {
                            deltaBytes += c;
                            transBytes += c;
                            onProgress();
                        }
                    }
                    out.flush();
                    inputStream.close();
                    out.close();
                    socket.close();
                } catch (Throwable t) {
                    // A failed send is logged and then still counted below, so the finish check is
                    // not blocked by it.
                    closeQuietly(inputStream, socket);
                    try {
                        onLogReport("send err :" + t.toString());
                    } catch (Throwable th2) {
                        // Only reached if reporting the error itself throws; the job is counted
                        // before the error propagates.
                        deltaCount.getAndIncrement();
                        CheckFinish();
                        throw th2;
                    }
                }
                deltaCount.getAndIncrement();
                CheckFinish();
            }
        };
    }

    /**
     * Job that sends the batch of fileList entries from index up to len (not including len) on one
     * socket: a header, then each file's bytes in list order.
     */
    private Runnable sendMergeFile(final int index, final int len, final String files, final String batchModuleIDs) {
        return new Runnable() {
            private Socket socket = null;

            public void CheckFinish() {
                // Same finish step as the single-file job, except the ended count must equal
                // totalCount exactly and fileList is not cleared.
                if (checkComplete && deltaCount.get() == totalCount && finishSent.compareAndSet(false, true)) {
                    //发送结束，发送结束信号
                    double timeTotal = (System.currentTimeMillis() - startTime) / 1000.0;
                    DataOutputStream out;
                    try {
                        if (!createConnection()) {
                            return;
                        }
                        out = new DataOutputStream(socket.getOutputStream());
                        out.writeUTF(String.format("p2pfinish%.2f;%.2f", timeTotal, (totalBytes / (double) kMBUnit) / timeTotal));
                        out.flush();
                        out.close();
                        socket.close();
                        onStateChange(P2PTransferStatus.TransferSuccess, "");
                    } catch (Throwable ee) {
                        closeQuietly(socket);
                        onStateChange(P2PTransferStatus.TransferError, "p2pfinish failed " + ee);
                    }
                }
            }

            private boolean createConnection() {
                // Unlike single-file jobs, batch jobs log each failed connection attempt.
                socket = connect(true);
                return socket != null;
            }

            @Override
            public void run() {
                if (!createConnection()) {
                    return;
                }
                DataInputStream inputStream = null;
                try {
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                        lastTime = startTime;
                    }
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // The header holds the batch's module IDs, then "###:###", then name:size:
                    // pairs; these sizes are the only boundaries between the file bytes that
                    // follow.
                    out.writeUTF(batchModuleIDs + "###:###" + files);
                    out.flush();
                    for (int startIndex = index; startIndex < len; startIndex++) {
                        String fileName = fileList.get(startIndex);
                        File file = new File(persistentDataPath + fileName);
                        // Names are resolved against persistentDataPath just as they were when the
                        // list was read.
                        inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                        byte[] buffer = new byte[cacheSize];
                        int c = 0;
                        while ((c = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, c);
                            // pool threads send batches at once: the counters change under one lock
                            synchronized (TransferClient.this) {
                                deltaBytes += c;
                                transBytes += c;
                                onProgress();
                            }
                        }
                        inputStream.close();
                    }

                    out.flush();
                    out.close();
                    socket.close();
                    // A successful batch clears the run of failures.
                    errorCount = 0;
                } catch (Throwable t) {
                    closeQuietly(inputStream, socket);
                    try {
                        onLogReport("send err :" + t.toString());
                        // TransferError is reported from the fourth failure in a row, since
                        // errorCount is checked before it is incremented.
                        if (errorCount > 2) {
                            onStateChange(P2PTransferStatus.TransferError, "");
                        }
                        errorCount++;
                    } catch (Throwable th2) {
                        deltaCount.getAndIncrement();
                        CheckFinish();
                        throw th2;
                    }
                }
                // Failed batches are counted too, so the finish message can still be sent after
                // errors.
                deltaCount.getAndIncrement();
                CheckFinish();
            }
        };
    }

    /**
     * After a failed connect and a 500 ms pause, the next attempt follows, up to kConnectTries.
     * Returns the connected socket, or null after reporting TransferError when none connects.
     */
    private Socket connect(boolean logFailures) {
        // Each try builds a new socket, because a socket whose connect failed cannot be connected
        // again.
        for (int tries = 0; tries < kConnectTries; tries++) {
            Socket socket = null;
            try {
                try {
                    socket = new Socket();
                    socket.setTcpNoDelay(true);
                    try {
                        // Failures are ignored so that a platform rejecting the traffic class can
                        // still connect.
                        socket.setTrafficClass(8);
                    } catch (Throwable th) {
                    }
                    // The arguments weight bandwidth highest, then latency, then connection time.
                    socket.setPerformancePreferences(0, 1, 2);
                    socket.setSendBufferSize(bufferSize);
                    // The port counts down from port and wraps every threadCount tries. With port
                    // 36876 and threadCount 2, successive tries use 36876, 36875, 36876, and so
                    // on.
                    int clientIndex = (port - (diffPort.getAndAdd(1) % threadCount));
                    // Waits up to 15 s for each attempt.
                    socket.connect(new InetSocketAddress(remoteIP, clientIndex), 15000);
                } catch (Exception e) {
                    // The pause only follows a failed attempt; an interrupt during it ends this
                    // try through the outer catch.
                    Thread.sleep(500);
                    if (logFailures) {
                        onLogReport("createConnection err :" + e + " remoteIP :" + remoteIP);
                    }
                }
            } catch (Throwable th2) {
            }
            if (socket != null && socket.isConnected()) {
                return socket;
            }
        }
        // Reached after kConnectTries attempts, so a receiver that never answers costs up to about
        // 20 × (15 s + 0.5 s).
        onStateChange(P2PTransferStatus.TransferError, "createConnection failed, remoteIP: " + remoteIP);
        return null;
    }

    /**
     * Skips null items and swallows close errors, so cleanup inside a catch block cannot throw.
     */
    private static void closeQuietly(Closeable... items) {
        for (Closeable item : items) {
            try {
                if (item != null) {
                    item.close();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * The listener is a remote callback; its errors are logged and never reach the transfer
     * threads.
     */
    private void onStateChange(P2PTransferStatus status, String message) {
        if (this.onStateChangeListener != null) {
            try {
                onStateChangeListener.onStateChange(status.getValue(), message);
            } catch (Throwable t) {
                Utile.LogWarn("P2PTransferClient" + "onStateChange :" + t.toString());
            }
        }
    }

    /**
     * Always called while holding the lock on this service, so the time and byte fields are not
     * updated by two jobs at once.
     */
    private void onProgress() {
        now = System.currentTimeMillis();
        long deltaMs = now - lastTime;
        // Reports at most once every 1500 ms; the bytes keep adding up in deltaBytes until then.
        if (deltaMs < 1500) {
            return;
        }
        // Rate in MiB per second. For example, 30 MiB in 1500 ms gives 20.0, and 0.75 MiB gives
        // 0.5.
        double speed = (deltaBytes / (double) kMBUnit) / ((deltaMs) / 1000.0);
        lastTime = now;
        deltaBytes = 0;
        if (this.onStateChangeListener != null) {
            try {
                // Reports the cumulative bytes sent against the size given in the intent, along
                // with the rate.
                onStateChangeListener.onProgress(transBytes, totalBytes, speed);
            } catch (Throwable t) {
                Utile.LogWarn("P2PTransferClient" + "onProcess :" + t.toString());
            }
        }
    }

    /**
     * Drops the message if no listener has been registered yet.
     */
    private void onLogReport(String message) {
        if (this.onStateChangeListener != null) {
            try {
                onStateChangeListener.onLogReport(message);
            } catch (Throwable t) {
                Utile.LogWarn("P2PTransferClient" + "onLogReport :" + t);
            }
        }
    }

    /**
     * Binds port 0 so the system picks a free port, reads it, and closes the socket so the port
     * can be used again; if any step fails, a fixed port is returned.
     */
    public int GetPortAndFree() {
        try {
            ServerSocket serverSocket = new ServerSocket(0);

            int localPort;
            try {
                localPort = serverSocket.getLocalPort();
            } finally {
                serverSocket.close();
            }

            return localPort;
        } catch (Throwable t) {
            return 43264;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the list before the process is killed.
        fileList.clear();
        try {
            // Ends this service's whole process, taking the pool threads and static fields with
            // it.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable ignore) {
        }

    }
}
