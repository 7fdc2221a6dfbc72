package unnamed;

/**
 * One timed step of the network test. execute() runs performStep() on a thread of its own and
 * waits for its outcome: 1 done, 2 failed, 3 timed out, 4 cancelled by stop(), 5 refused by
 * security. ConnectionRunner's timer calls advance() once a second.
 */
public abstract class Job
{
    public String url;

    private int timeout;
    private int ticks;

    // 0 while the step runs, then the code execute() returns.
    private int state;
    private boolean failed;

    public Job (String url, int timeoutSeconds)
    {
        this.url = url;
        this.timeout = timeoutSeconds;
    }

    public abstract void performStep();

    public abstract void closeConnections();

    // What the network test reports when this step passes: 0 TCP, 1 proxy, 2 polling.
    public abstract int getResult();

    public final synchronized int execute()
    {
        // A step that has already ended is not started again. Calling execute again returns the
        // same code.
        if (this.state == 0)
        {
            new Thread (new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // performStep must call finish itself. If it returns without doing so,
                        // execute waits until advance times the step out.
                        performStep();
                    }
                    catch (SecurityException e)
                    {
                        end (5);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        end (2);
                    }
                }
            }).start();
        }

        while (this.state == 0)
        {
            try
            {
                // wait releases the lock, so end can run and wake this thread.
                wait();
            }
            catch (InterruptedException ignored)
            {
            }
        }

        return this.state;
    }

    // One second has passed; at the timeout the step is ended as timed out.
    public final void advance()
    {
        // For example, with a timeout of 10 the tenth call ends the step with 3. Ticks keep
        // counting after the step has ended.
        if (++this.ticks >= this.timeout && end (3))
        {
            // Only the call that actually set the outcome closes the connections, so they are
            // closed at most once.
            closeConnections();
        }
    }

    public final void stop()
    {
        if (end (4))
        {
            closeConnections();
        }
    }

    // Marks the step failed; it still ends at finish().
    public final synchronized void fail()
    {
        this.failed = true;
    }

    // The step has finished: done unless fail() was called.
    public final synchronized void finish()
    {
        end (this.failed ? 2 : 1);
    }

    // Sets the outcome once; later outcomes of an ended step are ignored.
    private synchronized boolean end (int code)
    {
        if (this.state != 0)
            return false;

        this.state = code;
        notifyAll();
        return true;
    }
}
