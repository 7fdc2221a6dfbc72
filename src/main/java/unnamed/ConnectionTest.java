/*
 * Tests how many HTTP requests the network allows at the same time. performStep starts threadCount
 * TestThreads, each making one GET tagged with a shared test id and its own number. It then blocks
 * on a ThreadGate until every thread has signalled, and calls finish. Any thread that throws calls
 * fail on the job.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import net.selviren.client.SelvirenClient;

/**
 * Opens threadCount concurrent HTTP requests and waits for all of them in one step; any failure
 * fails the job.
 */
public class ConnectionTest extends Job
{
    private int threadCount;
    private int finished;
    private String testId;

    /**
     * Counts finished threads through setFinished. awaitAll returns once the count reaches
     * threadCount.
     */
    private ThreadGate gate;

    private TestThread[] threads;

    public ConnectionTest (String url, int timeout, int threadCount)
    {
        super (url, timeout);

        this.finished = 0;

        this.threadCount = threadCount;

        this.gate = new ThreadGate (this);

        // Taken once from the current time, so every request of one run carries the same id.
        this.testId = makeTestId();
    }

    public final void performStep()
    {
        // The array only exists after performStep starts, so closeConnections needs performStep to
        // have begun.
        this.threads = new TestThread[this.threadCount];

        for (int loop = 0; loop < this.threadCount; loop++)
        {
            // TestThread is itself a Thread but is run by wrapping it in a new Thread; its run
            // method is what executes.
            TestThread t = this.threads[loop] = new TestThread (loop);

            new Thread (t).start();
        }

        System.out.println ("about to call connectionMonitor.waitForAll()");
        // Blocks this thread until every TestThread has called signalDone.
        ThreadGate.awaitAll (this.gate);
        System.out.println ("finished wait for all");

        finish();
    }

    public final void closeConnections()
    {
        for (int loop = 0; loop < this.threadCount; loop++)
        {
            if (this.threads[loop] != null)
            {
                this.threads[loop].closeConnection();
            }
        }
    }

    public int getResult()
    {
        return 1;
    }

    private static String makeTestId()
    {
        return new StringBuffer().append (System.currentTimeMillis()).toString();
    }

    public static int getThreadCount (ConnectionTest test)
    {
        return test.threadCount;
    }

    public static int getFinished (ConnectionTest test)
    {
        return test.finished;
    }

    public static void setFinished (ConnectionTest test, int finished)
    {
        // Not synchronized here; ThreadGate calls it from its synchronized increment, which keeps
        // the count consistent.
        test.finished = finished;
    }

    // One HTTP request of the test, numbered by its index.
    private final class TestThread extends Thread
    {
        private int index;

        private HttpConnection connection;

        TestThread (int index)
        {
            this.index = index;
        }

        public final void closeConnection()
        {
            if (this.connection != null)
            {
                try
                {
                    this.connection.close();
                }
                catch (Exception ignored)
                {
                    // ignore exceptions on close
                }
            }
        }

        public final void run()
        {
            // With threadCount 3, the first thread asks for url?testid=T&count=3&number=1. Numbers
            // start at 1, one more than the index.
            String url = new StringBuffer (String.valueOf (ConnectionTest.this.url)).append ("?testid=").append (ConnectionTest.this.testId).append ("&count=").append (ConnectionTest.this.threadCount).append ("&number=").append (this.index + 1).toString();

            // The WURFL-Device-ID application property is appended only when it is defined.
            String wurfl = SelvirenClient.getInstance().getAppProperty ("WURFL-Device-ID");

            if (wurfl != null)
                url = new StringBuffer (String.valueOf (url)).append ("&wurfl=").append (wurfl).toString();

            this.connection = null;
            InputStream input = null;

            try
            {
                this.connection = (HttpConnection) Connector.open (url);

                System.out.println ("connection open");

                int responseCode;

                // Any status other than 200 becomes an IOException, so it takes the same failure
                // path as a network error.
                if ((responseCode = this.connection.getResponseCode()) != HttpConnection.HTTP_OK)
                    throw new IOException (new StringBuffer ("HTTP response code: ").append (responseCode).toString());

                input = this.connection.openInputStream();

                this.connection.getType();

                // getLength gives -1 when the length is unknown. The else branch then reads byte
                // by byte until end of stream.
                int length = (int) this.connection.getLength();

                String responseData = null;

                if (length > 0)
                {
                    byte[] data = new byte[length];

                    int len = 0;
                    int read = 0;

                    while ((len != length) && (read != -1))
                    {
                        len += (read = input.read (data, len, length - len));
                    }

                    responseData = new String (data);
                }
                else
                {
                    while (input.read() != -1)
                    {
                    }
                }
            }
            catch (Exception e)
            {
                ConnectionTest.this.fail();

                e.printStackTrace();
            }

            // Outside the try, so failed threads are counted too. Without it, awaitAll would never
            // return after an error.
            ThreadGate.signalDone (ConnectionTest.this.gate);
        }
    }
}
