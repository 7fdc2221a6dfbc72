package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * DataSource over HTTP. write POSTs a body to the url (the HTTP binding) and the answers wait for
 * read; enqueue GETs an HttpRequest's url and hands the result to its callback. connections
 * worker threads send the queued requests, so that many may be out at once. A failed POST closes
 * the channel.
 */
public final class HttpChannel implements DataSource, Runnable {
    private String url;

    private int connections;

    // Bodies (String) to POST and HttpRequests to GET, oldest first.
    private Vector queue = new Vector();

    // Answers to the POSTs (byte[]), in the order they arrived.
    private Vector answers = new Vector();

    // Bodies queued or out whose answer has not come yet.
    private int pending;

    private boolean open;

    public HttpChannel(String url, int connections) {
        this.url = url;
        this.connections = connections;
    }

    /**
     * HTTP needs no connection up front: this starts the workers. host and port are not used, the
     * binding's body names the route.
     */
    public final synchronized String open(String host, int port) {
        // open is set before the workers start. Otherwise next() would return null at once and
        // each worker would end.
        this.open = true;
        for (int i = 0; i < this.connections; i++) {
            new Thread(this).start();
        }
        return null;
    }

    /**
     * Drops what is queued and lets the workers end. A request already out finishes and its answer
     * is dropped.
     */
    public final synchronized void close() {
        this.open = false;
        this.queue.removeAllElements();
        // Queued bodies are dropped, so they no longer count. This lets isBusy turn false.
        this.pending = 0;
        notifyAll();
    }

    public final synchronized byte[] read() throws IOException {
        // read never blocks. It returns null while no answer is waiting.
        if (this.answers.isEmpty()) {
            return null;
        }
        byte[] answer = (byte[]) this.answers.elementAt(0);
        this.answers.removeElementAt(0);
        return answer;
    }

    /**
     * Queues the body for a POST; null means queued.
     */
    public final synchronized String write(String body) {
        // A body counts as pending from the moment it is written, not when a worker takes it.
        this.pending++;
        this.queue.addElement(body);
        // One job needs only one worker, so notify is enough here.
        notify();
        return null;
    }

    public final synchronized void enqueue(HttpRequest request) {
        this.queue.addElement(request);
        notify();
    }

    public final boolean isOpen() {
        return this.open;
    }

    /**
     * True while a body is still waiting for its answer: ConnectThread sends no empty poll then.
     */
    public final synchronized boolean isBusy() {
        return this.pending > 0;
    }

    /**
     * Reports true when an answer is waiting for read.
     */
    public final synchronized boolean hasData() {
        return !this.answers.isEmpty();
    }

    public final void run() {
        Object job;
        // A worker ends only when next returns null, which happens after close.
        while ((job = next()) != null) {
            if (job instanceof HttpRequest) {
                get((HttpRequest) job);
            } else {
                post((String) job);
            }
        }
    }

    // Waits for the next queued request; null once the channel is closed.
    private synchronized Object next() {
        // Checked again after every wake-up, because close, other writes and interrupts can all
        // wake this thread.
        while (this.open && this.queue.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        if (!this.open) {
            return null;
        }
        Object job = this.queue.elementAt(0);
        this.queue.removeElementAt(0);
        return job;
    }

    private void post(String body) {
        byte[] data;
        try {
            // UTF-8 matches the charset in the Content-Type header. If UTF-8 is unsupported, the
            // platform default is used.
            data = body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = body.getBytes();
        }
        try {
            byte[] answer = fetch(this.url, data);
            synchronized (this) {
                // After close, answers are dropped. pending is left alone because close already
                // set it to 0, so it never goes below 0.
                if (this.open) {
                    // Empty answers are not queued, so read never returns an empty array. The body
                    // still stops counting as pending.
                    if (answer.length > 0) {
                        this.answers.addElement(answer);
                    }
                    this.pending--;
                }
            }
        } catch (Exception ex) {
            // isOpen turns false, so ConnectThread's loop ends the session.
            close();
        }
    }

    private void get(HttpRequest request) {
        byte[] answer;
        try {
            answer = fetch(request.url, null);
        } catch (Exception ex) {
            // A failed GET goes to its callback and leaves the channel open. Only a failed POST
            // closes it.
            request.callback.onError(ex.getMessage());
            request.done = true;
            return;
        }
        request.callback.onData(answer);
        request.done = true;
    }

    /**
     * POSTs data, or GETs when data is null, and returns the answer's bytes. Any response code
     * other than 200 throws.
     */
    private static byte[] fetch(String url, byte[] data) throws IOException {
        // This is opened outside the try, so when it throws there is no connection to close.
        HttpConnection connection = (HttpConnection) Connector.open(url);
        InputStream input = null;
        try {
            if (data != null) {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                OutputStream output = connection.openOutputStream();
                output.write(data);
                output.close();
            }
            // For a GET, the request goes out here, when the response code is asked for.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new IOException(new StringBuffer("HTTP response code: ").append(responseCode).toString());
            }
            input = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int len;
            // Reads until end of stream, so an answer of any length is taken whole.
            while ((len = input.read(buf, 0, buf.length)) != -1) {
                bytes.write(buf, 0, len);
            }
            return bytes.toByteArray();
        } finally {
            if (input != null) {
                input.close();
            }
            connection.close();
        }
    }
}
