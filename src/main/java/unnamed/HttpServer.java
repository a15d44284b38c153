/*
 * Serves a single piece of content, either a byte array or an AbstractFile, over plain HTTP on one
 * port. start() launches an AcceptThread that binds the port, starts a worker pool and a
 * CleanerThread, and gives each accepted socket to a RequestHandler. Each handler reads one
 * request, lets the RequestListener change the response, and answers with 200, or with a 206 of at
 * most 1 MB when the request contains "bytes=". The acceptor and cleaner share clientTimes, which
 * maps client addresses to their last connection, under the map's own lock. Listener events are
 * posted to the main looper.
 */
package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class HttpServer {

    public int port;
    public HttpServer() {
        // Math.random() * 48127 truncates to 0..48126, so the random port falls between 1024 and
        // 49150.
        port = (int) (Math.random() * 48127) + 1024;
    }
    
    public HttpServer(int listenPort) {
        this.port = listenPort;
    }
    
    /**
     * Returns the first IPv4 address on an up, non-loopback interface, in the order the system
     * lists them; with none found, or on SocketException, it falls back to localhost.
     */
    public final Uri getServerUri() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                if(networkInterface.isLoopback()) continue;
                if(!networkInterface.isUp()) continue;
                for(Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    if((inetAddress instanceof Inet4Address)) {
                        return Uri.parse("http://" + inetAddress.getHostAddress() + ":" + port);
                    }
                }
            }
        } catch(SocketException e) { e.printStackTrace(); }
        return Uri.parse("http://localhost:" + port);
    }
    
    
    
    /**
     * Called on a worker thread with the raw request text; the handler passed in may be changed
     * with setData and addHeader before the response is written.
     */
    public interface RequestListener {
        public void onRequest(RequestHandler handler, String requestStr);
    }
    
    /**
     * Answers one accepted connection from its own copy of the content fields, then closes the
     * socket.
     */
    public final class RequestHandler implements Runnable {
        String mimeType;
        byte[] data;
        long contentLength;
        AbstractFile responder;
        private Socket socket;
        private InputStream input;
        private OutputStream output;
        private ArrayList<Pair<String, String> > extraHeaders;
        
        private RequestHandler(Socket client) {
            this.socket = client;
        }
        
        /**
         * Each added header becomes one "Name: value" line ending in CRLF, in insertion order;
         * with none added it returns an empty string.
         */
        private String buildExtraHeaders() {
            String ret = "";
            if (extraHeaders != null) {
                for (Pair<String, String> header : extraHeaders) {
                    ret += header.first + ": " + header.second + "\r\n";
                }
            }
            return ret;
        }
        
        /**
         * Every path through run calls this exactly once, which keeps openConnections balanced;
         * when the count reaches zero, the cleaner is woken to prune clients after its 500 ms
         * delay.
         */
        private void closeSocket() {
            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            synchronized (connectionLock) {
                openConnections--;
                if (openConnections == 0 && cleanerThread != null) {
                    cleanerThread.wakeUp();
                }
            }
        }
        
        /**
         * The list is created on first use; repeated names are kept and all are written.
         */
        public final void addHeader(Pair<String, String> header) {
            if (extraHeaders == null)
                extraHeaders = new ArrayList<Pair<String, String> >();
            extraHeaders.add(header);
        }
        
        /**
         * Switches the response to an in-memory array and clears the file responder, so
         * contentLength becomes the array length.
         */
        public final void setData(byte[] newData, String newMimeType) {
            data = newData;
            mimeType = newMimeType;
            contentLength = data.length;
            responder = null;
        }
        
        @Override
        public final void run() {
            try {
                byte[] buffer = new byte[16384];
                
                input = socket.getInputStream();
                // Only this first read, at most 16384 bytes, is taken as the request text.
                int bytes = input.read(buffer);
                socket.shutdownInput();
                if (bytes == -1) {
                    // Client closed the connection before sending any data
                    closeSocket();
                    return;
                }
                String request = new String(buffer, 0, bytes, "UTF-8");
                if (requestListener != null) {
                    requestListener.onRequest(this, request);
                }
                // With neither a file nor bytes to send, the socket is closed without any
                // response.
                if (responder == null && data == null) {
                    closeSocket();
                    return;
                }
                
				long from = -1;

                
                // Set starting range based on HTTP Request
                socket.setSendBufferSize(10485760);
                // Only the start offset is parsed, from the first "bytes=" up to the next '-';
                // "Range: bytes=1000-" gives 1000. With no '-' after it, or a suffix form like
                // "bytes=-500", parsing throws and the outer catch closes the socket with no
                // reply.
                int pos = request.indexOf("bytes=");
                if (pos != -1) {
                    pos += 6;
                    int minus_pos = request.indexOf("-", pos);
                    from = Long.parseLong(request.substring(pos, minus_pos));
                }
                
                if (from != -1) {
                    // Ranges starting past the end get no response
					if (from < contentLength) {
						long bytes_to_read = contentLength - from;
						// Limit the range to 1MB partial chunks
						bytes_to_read = bytes_to_read > 1048576 ? 1048576 : bytes_to_read;
						// Example: contentLength 5000000 and from 4500000 leave 500000 bytes,
						// under the 1048576 cap, so to is 5000000 and Content-Range reads bytes
						// 4500000-4999999/5000000; from 0 would be capped to bytes 0-1048575.
						long to = from + bytes_to_read;
	                    // Output HTTP Header
	                    String header = "HTTP/1.1 206 Partial Content\r\n";
	                    header += "Content-Type: " + mimeType + "\r\n";
	                    header += "Content-Length: " + (to - from) + "\r\n";
	                    // The end in Content-Range is inclusive, hence to - 1.
	                    header += "Content-Range: bytes " + from + "-" + (to - 1) + "/" + contentLength + "\r\n";
	                    header += buildExtraHeaders();
	                    header += "\r\n";
	                    output = socket.getOutputStream();
	                    output.write(header.getBytes("UTF-8"));
	                    
	                    if (responder != null) {
							FileInputStream stream = responder.openInputStream();
	                        try {
	                            // position starts at the count skip reports, and reading stops at
	                            // end of file or once position reaches to.
	                            long position = stream.skip(from);
							    // Output the file's contents from starting range.
	                            do {
	                                int count = stream.read(buffer);
	                                if(count <= 0) break;
	                                output.write(buffer, 0, count);
	                                position += count;
	                            } while(position < to);
	                        } finally {
	                            stream.close();
	                        }
	                    } else {
							// Both casts fit in int because from is below contentLength, which
							// here is the array length.
							output.write(data, (int) from, (int) (to - from));
	                    }
					}
                } else {
                    // Output HTTP Header
                    String header = "HTTP/1.1 200 OK\r\n";
                    header += "Content-Type: " + mimeType + "\r\n";
                    header += "Content-Length: " + contentLength + "\r\n";
                    // Accept-Ranges tells clients they may follow up with range requests, which
                    // the branch above answers.
                    header += "Accept-Ranges: bytes\r\n";
                    header += buildExtraHeaders();
                    header += "\r\n";
                    output = socket.getOutputStream();
                    output.write(header.getBytes("UTF-8"));
                    
                    if (responder != null) {
						FileInputStream stream = responder.openInputStream();
                        try {
                            int amount = 0;
                            // The whole file is copied until read returns 0 or -1.
                            do {
                                amount = stream.read(buffer);
                                if(amount <= 0) break;
                                output.write(buffer, 0, amount);
                            } while(amount > 0);
                        } finally {
                            stream.close();
                        }
                    } else {
                        output.write(data, 0, data.length);
                    }
                }
            } catch(Exception e) {
                // Errors are only logged; control falls through to closeSocket, so the connection
                // count still drops.
                e.printStackTrace();
            }
            
            closeSocket();
        }
    }
    
    /**
     * Accepts connections for one start() call; it owns the listening socket and the worker pool,
     * and tears both down when its loop ends.
     */
    final class AcceptThread extends Thread {
        private ServerSocket serverSocket;
        private ThreadPoolExecutor workers;
        
        private void closeServerSocket() {
            try {
                serverSocket.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Closing the socket makes the blocked accept throw SocketException, which ends run's
         * loop; serverThread is cleared at once so the server no longer treats this thread as
         * current.
         */
        public final void shutdown() {
            closeServerSocket();
            serverThread = null;
        }
        
        public final void run() {
            try {
                serverSocket = new ServerSocket(port, 1);
            } catch(Exception e) {
                e.printStackTrace();
                // Failed to start server
                if (serverListener != null) {
                    mainHandler.post(new ServerFailedNotifier(HttpServer.this));
                }
                // Cleared only if no later start() has already stored a newer acceptor.
                if (serverThread == this) serverThread = null;
                return;
            }
            
            int coreThreads, maxThreads;
            coreThreads = 1;
            maxThreads =
                Math.max(
                Runtime.getRuntime().availableProcessors() - 1, 1);
            // With an unbounded LinkedBlockingQueue, the executor creates threads past the core
            // count only when the queue is full, so handlers run on the single core thread one
            // after another.
            workers = new ThreadPoolExecutor(coreThreads, maxThreads, 1, TimeUnit.SECONDS,
                                             new LinkedBlockingQueue());
            // This server's own cleaner is kept, since after a restart the field holds the next one.
            CleanerThread cleaner = cleanerThread = new CleanerThread();
            cleaner.start();
            
            if (serverListener != null) {
                // Posted only after the socket, pool and cleaner are ready.
                mainHandler.post(new ServerStartedNotifier(HttpServer.this));
            }
            
            boolean loop = true;
            while (loop) {
                try {
                    final Socket client = serverSocket.accept();
                    String host = client.getInetAddress().getHostAddress();
                    int clientsCount; boolean newClient;
                    synchronized(clientTimes) {
                        // put returns the previous time, so null marks a host not currently
                        // tracked; the count is of distinct hosts, not of connections.
                        Long last = clientTimes.put(host, System.currentTimeMillis());
                        newClient = (last == null);
                        clientsCount = clientTimes.size();
                    }
                    // Only a newly seen host changes the count, so repeat connections from a known
                    // host post nothing.
                    if (newClient && serverListener != null) {
                        mainHandler.post(new ClientCountNotifier(HttpServer.this, clientsCount));
                    }
                    final RequestHandler rh = new RequestHandler(client);
                    // Copies the server's current content into the handler, so later setResponder
                    // calls affect only connections accepted afterwards.
                    rh.responder = responder; rh.data = contentBytes;
                    rh.contentLength = contentLength;
                    rh.mimeType = contentType;
                    
                    synchronized (connectionLock) {
                        // Incremented before the handler is queued, so its decrement in
                        // closeSocket cannot run first and briefly bring the count to zero.
                        openConnections++;
                    }
                    
                    workers.execute(rh);
                } catch(SocketException e) {
                    // Don't print shutdown error.
                    // Probably the thread was waiting
                    // a connection.
                    loop = false;
                } catch(Exception e) {
                    e.printStackTrace();
                    // Other errors skip just this connection; the loop ends only once the socket
                    // is closed.
                    if(serverSocket.isClosed()) loop = false;
                }
            }
            
            if (!serverSocket.isClosed()) {
                closeServerSocket();
            }
            // shutdown refuses new tasks but lets queued handlers finish; the cleaner is then
            // stopped by setting its flag and interrupting it.
            workers.shutdown();
            cleaner.stopRequested = true;
            cleaner.wakeUp();
            
            // A restart may already have stored the next server's thread.
            if (serverThread == this) serverThread = null;
        }
    }
    
    /**
     * Prunes clientTimes after being woken: it sleeps until interrupted, waits 500 ms, then
     * removes hosts last seen more than 480 ms ago and reports the count if it changed.
     */
    final class CleanerThread extends Thread {
        boolean stopRequested;
        /**
         * Set when a wake arrives during the 500 ms wait, so the next pass skips the long sleep
         * and starts the delay again.
         */
        private boolean pendingWake;
        
        /**
         * Both sleeps are timed, so an interrupt given only in TIMED_WAITING wakes the thread out
         * of either; a call while it is pruning does nothing.
         */
        public final void wakeUp() {
            if (getState() == State.TIMED_WAITING)
                interrupt();
        }
        
        @Override
        public final void run() {
            while(!stopRequested) {
                if (!pendingWake) {
                    try {
                        // Sleeping for Long.MAX_VALUE amounts to waiting until wakeUp interrupts.
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (Exception e) {
                        if (stopRequested) {
                            break;
                        }
                    }
                } else {
                    pendingWake = false;
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    if (stopRequested) {
                        break;
                    }
                    pendingWake = true;
                    continue;
                }
                
                int oldClientsCount;
                int clientsCount;
                synchronized(clientTimes) {
                    oldClientsCount = clientTimes.size();
                    long now = System.currentTimeMillis();
                    for(Iterator<String> it = clientTimes.keySet().iterator(); it.hasNext();) {
                        String host = it.next();
                        
                        // Remove stale clients
                        if((now - clientTimes.get(host)) > 30 * 16) {
                            it.remove();
                        }
                    }
                    
                    clientsCount = clientTimes.size();
                }
                if (oldClientsCount != clientsCount && serverListener != null) {
                    mainHandler.post(new ClientCountNotifier(HttpServer.this, clientsCount));
                }
            }
            // Cleared only if no newer cleaner has replaced this one.
            if (cleanerThread == this) cleanerThread = null;
        }
    }
    
    
    /**
     * Each callback runs on the main looper through a notifier posted by mainHandler, and only
     * while serverListener is set.
     */
    public interface ServerListener {
        public void onStarted();
        public void onClientCountChanged(int count);
        public void onFailed();
    }
    
    public ServerListener serverListener;
    public RequestListener requestListener;
    
    /**
     * Default content, copied into each RequestHandler when its connection is accepted.
     */
    String contentType;
    byte[] contentBytes;
    long contentLength;
    AbstractFile responder;
    
    AcceptThread serverThread;
    CleanerThread cleanerThread;
    /**
     * Number of handlers accepted but not yet closed, changed only under connectionLock.
     */
    volatile int openConnections;
    final Object connectionLock = new Object();
    /**
     * Maps a client address to the time of its last connection; guarded by synchronizing on the
     * map itself.
     */
    final HashMap<String, Long> clientTimes = new HashMap<String, Long>();
	Handler mainHandler = new Handler(Looper.getMainLooper());

    public final void start() {
        // stop() closes any previous listening socket on this thread before the new acceptor
        // binds, so only the newest AcceptThread stays current.
        stop();
        serverThread = new AcceptThread();
        serverThread.start();
    }
    
    /**
     * Needs a non-null file; clears the byte content so new handlers serve from the file.
     */
    public final void setResponder(AbstractFile fileResponder) {
        responder = fileResponder;
        contentType = responder.getMimeType();
        contentLength = responder.length();
        contentBytes = null;
    }
    
    /**
     * Returns without waiting; the acceptor and cleaner finish their teardown on their own
     * threads.
     */
    public final void stop() {
        AcceptThread thread = serverThread;
        if (thread != null) { 
            thread.shutdown();
        }
    }
    
    @Override
    protected final void finalize()
        throws Throwable {
        super.finalize();
        // Stops the server when the object is finalized.
        stop();
    }
}
