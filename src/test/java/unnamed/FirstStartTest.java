package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 to 3: first start, network test, welcome. */
public class FirstStartTest extends Phone
{
    @Test
    public void networkTestSavesTcpAndWelcomes() throws Exception
    {
        waitFor("Welcome", 60);
        assertTrue(console().indexOf("Network Test Successful") >= 0);
        assertTrue(!midlet.settings.config.proxy);
        choose("Are you a selviren member?", 0);
        press("Start");
        waitFor("Account", 10);
    }
}
