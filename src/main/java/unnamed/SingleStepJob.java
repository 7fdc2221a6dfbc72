package unnamed;

/**
 * The polling test: one HTTP request at a time.
 */
public final class SingleStepJob extends ConnectionTest
{
    public SingleStepJob (String url, int timeout)
    {
        super (url, timeout, 1);
    }

    /**
     * Result 2 tells this test apart from the plain TCP test, which returns 0.
     */
    public int getResult()
    {
        return 2;
    }
}
