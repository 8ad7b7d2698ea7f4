package com.privotix.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's report server: a TCP server on 127.0.0.1 that reads the framed records
 * SDKReportClient and SDKCommonReport send (type byte 2, the payload length in ASCII and a comma,
 * the payload, 10 zero bytes), keeps each payload and prints it.
 */
public class ReportServer implements AutoCloseable {
    private final ServerSocket mServer;
    private final List<String> mRecords = new ArrayList<String>();
    private final Thread mThread;

    public ReportServer(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        mServer.setReuseAddress(true);
        mThread = new Thread(this::acceptLoop, "ReportServer");
        mThread.setDaemon(true);
        mThread.start();
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try (Socket socket = mServer.accept()) {
                readRecords(socket.getInputStream());
            } catch (IOException e) {
                if (!mServer.isClosed()) {
                    System.out.println("[report server] " + e);
                }
            }
        }
    }

    private void readRecords(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int type;
        while ((type = in.read()) != -1) {
            if (type == 0) {
                continue; // the zero bytes after a record
            }
            if (type != 2) {
                throw new IOException("unknown record type " + type);
            }
            ByteArrayOutputStream digits = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != ',') {
                if (c < '0' || c > '9') {
                    throw new IOException("bad length byte " + c);
                }
                digits.write(c);
            }
            byte[] payload = new byte[Integer.parseInt(digits.toString("US-ASCII"))];
            in.readFully(payload);
            String record = new String(payload, StandardCharsets.UTF_8);
            synchronized (mRecords) {
                mRecords.add(record);
                mRecords.notifyAll();
            }
            System.out.println("[report server] " + record);
        }
    }

    /** Every record received so far, oldest first. */
    public List<String> records() {
        synchronized (mRecords) {
            return new ArrayList<String>(mRecords);
        }
    }

    /** Waits up to timeoutMillis for a record that contains text; null when none came. */
    public String await(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (mRecords) {
            while (true) {
                for (String record : mRecords) {
                    if (record.contains(text)) {
                        return record;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mRecords.wait(left);
            }
        }
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
