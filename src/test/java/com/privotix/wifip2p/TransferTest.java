/*
 * Runs a TransferClient and a TransferServer service in one Robolectric process and sends resource
 * files between them over loopback sockets. Each end-to-end test writes sender files under a data
 * folder and a diffP2PfileList.txt naming them under a zip folder. It then starts the server with
 * a save folder and the receiver's own data folder, starts the client pointed at a port, and waits
 * for the status codes that each service reports to a Listener. One further test calls
 * ZipUtils.SplitFile_MmapNew directly on two threads, and another gives the client an unreadable
 * list.
 */
package com.privotix.wifip2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Resource files go from TransferClient to TransferServer over loopback. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * Each test adds 10 before use, so every test gets its own port.
     */
    private static int sPort = 26876;

    /** Records what a service tells the game. */
    static class Listener extends OnStateChangeListener.Stub {
        /**
         * The lists are synchronized because the services call back on their own threads while the
         * test thread reads them.
         */
        final List<String> states = Collections.synchronizedList(new ArrayList<String>());
        final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
        final List<String> divides = Collections.synchronizedList(new ArrayList<String>());

        public void onStateChange(int state, String message) { states.add(state + ":" + message); }
        public void onProgress(long transBytes, long totalBytes, double speed) { }
        public void onDivideFileAsync(String fileName, String allFileName, boolean divide) { divides.add(fileName + ":" + divide); }
        public void onLogReport(String log) { logs.add(log); }

        boolean has(P2PTransferStatus status) {
            // Iterating a synchronized list requires holding its lock by hand; without it a
            // callback could change the list during the loop.
            synchronized (states) {
                for (String s : states) {
                    if (s.startsWith(status.getValue() + ":")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Polls every 20 ms until the deadline, then checks once more, so a status that arrives at
         * the last moment still counts.
         */
        boolean await(P2PTransferStatus status, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (!has(status) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            return has(status);
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final File mRoot = new File(mContext.getFilesDir(), "p2p");

    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private Listener bind(Class<? extends android.app.Service> service, Intent intent) throws Exception {
        android.app.Service s = Robolectric.buildService(service, intent).create().get();
        // the listener goes in through the binder before the bind starts the work, which may report at once
        java.lang.reflect.Field binder = service.getDeclaredField("binder");
        // The binder field is private, so it is read by reflection, and the listener is registered
        // through IP2PAidlInterface as a bound client would do. onBind is called by hand because
        // buildService().create() does not bind.
        binder.setAccessible(true);
        Listener listener = new Listener();
        ((IP2PAidlInterface) binder.get(s)).registerCallback(listener);
        s.onBind(intent);
        return listener;
    }

    private Listener startServer(int port, boolean newMode, File save, File own) throws Exception {
        save.mkdirs(); // the game's download folder
        // The folder extras end with a slash, the same form that the direct split call further
        // down is given.
        Intent intent = new Intent(mContext, TransferServer.class)
                .putExtra("threadCount", 2).putExtra("port", port)
                .putExtra("savePath", save.getPath() + "/").putExtra("persistentDataPath", own.getPath() + "/")
                .putExtra("totalBytes", 1000L).putExtra("cacheSize", 4096).putExtra("useNewOpt", newMode)
                .putExtra("receiverIP", "127.0.0.1");
        Listener listener = bind(TransferServer.class, intent);
        // Returning only after StartServerSuccess means the client connects to a server that is
        // already listening.
        assertTrue(listener.await(P2PTransferStatus.StartServerSuccess, 5000));
        return listener;
    }

    private Listener startClient(int port, File data, File zip) throws Exception {
        // persistentDataPath has no trailing slash while the list entries start with one, so the
        // data path plus an entry forms a single path.
        Intent intent = new Intent(mContext, TransferClient.class)
                .putExtra("receiverIP", "127.0.0.1").putExtra("receiverPort", port)
                .putExtra("persistentDataPath", data.getPath()).putExtra("threadCount", 2)
                .putExtra("zipPath", zip.getPath() + "/").putExtra("totalBytes", 1000L)
                .putExtra("cacheSize", 4096);
        return bind(TransferClient.class, intent);
    }

    @Test
    public void filesAreSentMergedAndSplitBackIntoPdlFiles() throws Exception {
        int port = sPort += 10;
        File data = new File(mRoot, "sender"), zip = new File(mRoot, "zip"), save = new File(mRoot, "save");
        byte[] a = bytes(70000, 1), b = bytes(1234, 2), c = bytes(5, 3);
        write(new File(data, "res/a.unity3d"), a);
        write(new File(data, "res/sub/b.unity3d"), b);
        write(new File(data, "res/c.unity3d"), c);
        byte[] list = bytes(10, 4);
        // diffP2PfileListT.txt goes across as a single file. The list written next mixes number
        // lines, a blank line, a path that does not exist and a path with trailing spaces; the
        // checks below show that only the existing files arrive, the padded one included.
        write(new File(zip, "diffP2PfileListT.txt"), list);
        write(new File(zip, "diffP2PfileList.txt"),
                "101\n/res/a.unity3d\n/res/sub/b.unity3d\n\n102\n/res/gone.unity3d\n/res/c.unity3d  \n".getBytes());

        Listener server = startServer(port, false, save, new File(mRoot, "receiver"));
        Listener client = startClient(port, data, zip);

        assertTrue(client.states.toString(), client.await(P2PTransferStatus.TransferSuccess, 15000));
        assertTrue(server.states.toString(), server.await(P2PTransferStatus.TransferSuccess, 15000));
        // Each .unity3d file arrives under save at the same relative path with a .pdl extension,
        // including a.unity3d at 70000 bytes, well above the cacheSize of 4096.
        assertArrayEquals(a, Files.readAllBytes(new File(save, "res/a.pdl").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(save, "res/sub/b.pdl").toPath()));
        assertArrayEquals(c, Files.readAllBytes(new File(save, "res/c.pdl").toPath()));
        // the single file went as it is
        assertArrayEquals(list, Files.readAllBytes(new File(save, "diffP2PfileListT.txt").toPath()));
        // the missing file was left out
        assertFalse(new File(save, "res/gone.pdl").exists());
        // the merged batch was removed after the split
        assertFalse(new File(save, ZipUtils.MergeFileName + "0").exists());
        // The server reports splitting batch 0 through onDivideFileAsync with divide set to true.
        assertTrue(server.divides.toString(), server.divides.contains(ZipUtils.MergeFileName + "0:true"));
    }

    @Test
    public void newModeKeepsNewFilesInPlaceAndListsThem() throws Exception {
        int port = sPort += 10;
        File data = new File(mRoot, "sender2"), zip = new File(mRoot, "zip2");
        File save = new File(mRoot, "save2"), own = new File(mRoot, "receiver2");
        byte[] a = bytes(3000, 5), b = bytes(4000, 6);
        write(new File(data, "res/a.unity3d"), a);
        write(new File(data, "res/b.unity3d"), b);
        // the receiver has an older a: the new one goes beside it as a.pdl; b is new to it
        write(new File(own, "res/a.unity3d"), bytes(10, 7));
        // In new mode the same list, without number lines, sends a to save/res/a.pdl and b
        // straight into the own folder.
        write(new File(zip, "diffP2PfileList.txt"), "/res/a.unity3d\n/res/b.unity3d\n".getBytes());

        Listener server = startServer(port, true, save, own);
        Listener client = startClient(port, data, zip);
        assertTrue(client.await(P2PTransferStatus.TransferSuccess, 15000));
        assertTrue(server.await(P2PTransferStatus.TransferSuccess, 15000));

        assertArrayEquals(a, Files.readAllBytes(new File(save, "res/a.pdl").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(own, "res/b.unity3d").toPath()));
        String saved = new String(Files.readAllBytes(new File(save, "P2PSavefileList.txt").toPath()));
        // P2PSavefileList.txt names only b, the file saved into the own folder, with no folder or
        // extension, framed by newlines.
        assertEquals("\nb\n", saved);
    }

    @Test
    public void aBatchThatCannotBeSplitFailsTheDownload() throws Exception {
        int port = sPort += 10;
        File data = new File(mRoot, "sender3"), zip = new File(mRoot, "zip3"), save = new File(mRoot, "save3");
        write(new File(data, "res/a.unity3d"), bytes(3000, 8));
        write(new File(zip, "diffP2PfileList.txt"), "/res/a.unity3d\n".getBytes());
        // a file stands where the split wants its folder
        write(new File(save, "res"), bytes(1, 9));

        Listener server = startServer(port, false, save, new File(mRoot, "receiver3"));
        Listener client = startClient(port, data, zip);
        // The server reports DownloadError while the client still reports TransferSuccess for its
        // send. The 1.5 s pause then shows that the server does not report success later.
        assertTrue(server.states.toString(), server.await(P2PTransferStatus.DownloadError, 15000));
        assertTrue(client.await(P2PTransferStatus.TransferSuccess, 15000));
        Thread.sleep(1500);
        assertFalse(server.states.toString(), server.has(P2PTransferStatus.TransferSuccess));
    }

    @Test
    public void anIdleServerWaitsAndAnUnreachableReceiverFailsTheClient() throws Exception {
        int port = sPort += 10;
        File data = new File(mRoot, "sender4"), zip = new File(mRoot, "zip4");
        write(new File(data, "res/a.unity3d"), bytes(100, 10));
        write(new File(zip, "diffP2PfileList.txt"), "/res/a.unity3d\n".getBytes());
        // Marks the start time so that the wait below covers the server's 20 s accept timeout plus
        // one second.
        long start = System.currentTimeMillis();
        Listener server = startServer(port, false, new File(mRoot, "save4"), new File(mRoot, "receiver4"));
        // nothing listens where the client sends: it gives up instead of trying forever
        Listener client = startClient(port + 5, data, zip);
        assertTrue(client.states.toString(), client.await(P2PTransferStatus.TransferError, 20000));
        // the server's 20 s accept timeout is no transfer error
        Thread.sleep(Math.max(0, start + 21000 - System.currentTimeMillis()));
        assertFalse(server.states.toString(), server.has(P2PTransferStatus.TransferError));
    }

    @Test
    public void aSaveListThatCannotBeWrittenFailsItsSplitOnly() throws Exception {
        File own = new File(mRoot, "receiver5"), merged = new File(mRoot, "merge5"), save = new File(mRoot, "save5");
        // The merged file is 10 bytes, the same 10 that appears in the entry string passed to the
        // split.
        write(merged, bytes(10, 11));
        save.mkdirs();
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        // the first split's save-list folder is missing; the second, on another thread, has one
        for (String savePath : new String[] {mRoot.getPath() + "/nosave/", save.getPath() + "/"}) {
            // Each split runs on its own thread and is joined for at most 5 s, so a split that
            // blocks fails the test instead of hanging it.
            Thread split = new Thread(() -> {
                try {
                    ZipUtils.SplitFile_MmapNew(merged, own.getPath() + "/", savePath, "res/n.unity3d:10:");
                } catch (Throwable t) {
                    failures.add(t);
                }
            });
            split.start();
            split.join(5000);
            assertFalse("the split hangs", split.isAlive());
        }
        // Only the split whose save-list folder is missing throws. The second split still writes
        // P2PSavefileList.txt, so one failed split does not stop a later one.
        assertEquals(failures.toString(), 1, failures.size());
        assertTrue(new File(save, "P2PSavefileList.txt").exists());
    }

    @Test
    public void anUnreadableListFailsTheClient() throws Exception {
        // threadCount, totalBytes and cacheSize are left out, and zipPath names a folder that does
        // not exist, so the client cannot read its list.
        Intent intent = new Intent(mContext, TransferClient.class)
                .putExtra("receiverIP", "127.0.0.1").putExtra("receiverPort", sPort += 10)
                .putExtra("persistentDataPath", mRoot.getPath()).putExtra("zipPath", mRoot.getPath() + "/nozip/");
        // the failure comes at once, while the bind runs
        Listener client = bind(TransferClient.class, intent);
        // The failure is reported during the bind call itself, so it is already recorded when bind
        // returns.
        assertTrue(client.await(P2PTransferStatus.StartClientFailed, 5000));
        assertNotNull(client.states.get(0));
        // The first recorded state carries the reason, "Read fileList Failed".
        assertTrue(client.states.get(0), client.states.get(0).contains("Read fileList Failed"));
    }
}
