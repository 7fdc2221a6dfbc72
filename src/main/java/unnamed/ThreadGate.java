package unnamed;

/**
 * Counting latch over the owning test's finished counter; increments and the wait share this
 * object's monitor.
 */
public final class ThreadGate
{
    public final ConnectionTest owner;

    ThreadGate (ConnectionTest test)
    {
        this.owner = test;
    }

    private synchronized void increment()
    {
        ConnectionTest.setFinished (this.owner, ConnectionTest.getFinished (this.owner) + 1);

        // we've changed the counter, so we have to
        // notify all threads waiting for the counter
        notifyAll();
    }

    private synchronized void awaitCompletion()
    {
        // Checked in a loop, so spurious wakeups and interrupts just lead to another wait.
        while (ConnectionTest.getFinished (this.owner) < ConnectionTest.getThreadCount (this.owner))
        {
            System.out.println ("Waiting for all threads to complete");

            try
            {
                // this synchronized method must be called
                // when this object's monitor is currently held,
                // so this thread will release the lock,
                // then wait, until it is notified
                wait();
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }

    public static void signalDone (ThreadGate gate)
    {
        gate.increment();
    }

    public static void awaitAll (ThreadGate gate)
    {
        gate.awaitCompletion();
    }
}
