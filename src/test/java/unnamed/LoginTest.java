package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: go online over TCP, go offline. */
public class LoginTest extends Phone
{
    @Test
    public void goOnlineAndOffline() throws Exception
    {
        firstStart("alice", "alice123");
        goOnline();
        tab(midlet.navigator.consoleChat);
        System.out.println(screen());
        menu("Go offline");
        Thread.sleep(1000);
        System.out.println(screen());
        System.out.println(console());
    }
}
