/*
 * Reruns the connection test from Settings with one route taken away at a time and checks which
 * transport flags it saves. Closing the stub's test socket selects the proxy, an HTTP gateway that
 * serves one request at a time adds polling, and stopping that gateway leads to the email report.
 * A cancel in the middle of the test and a refused socket permission follow. Tests run in name
 * order on one phone, and each leaves it on the console for the next.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketPermission;
import java.security.Permission;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The network test beyond TCP, run again from Settings with parts of the network taken
 * away, ending in proxy, polling, the failure report, a cancel, and refused network access.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTestTest extends Phone
{
    private static HttpServer gateway;

    /**
     * JUnit runs Phone.boot first; this then gets past the first start so every test begins on the
     * console.
     */
    @BeforeClass
    public static void toConsole() throws Exception
    {
        waitFor("Welcome", 60);
        welcomeToConsole();
    }

    @Test
    public void a_proxyWhenTheSocketFails() throws Exception
    {
        ((ServerSocket) field(server, "testSocket")).close();
        menu("Settings/Test connection");
        waitFor("Welcome", 60);
        assertTrue(midlet.settings.config.proxy);
        assertFalse(midlet.settings.config.polling);
        welcomeToConsole();
    }

    @Test
    public void b_pollingWhenHttpPassesOneConnectionAtATime() throws Exception
    {
        // a gateway that refuses a request while another one is open
        ((HttpServer) field(server, "http")).stop(0);
        // Port 80 is free because the stub's HTTP server was stopped just before.
        gateway = HttpServer.create(new InetSocketAddress(80), 0);
        final AtomicInteger open = new AtomicInteger();
        gateway.createContext("/", ex -> {
            // Each request sleeps a second while it is counted as open, so of two overlapping
            // requests the first sees 1 and gets 200, and the second sees 2 and gets 503.
            boolean alone = open.incrementAndGet() == 1;
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }
            open.decrementAndGet();
            ex.sendResponseHeaders(alone ? 200 : 503, 2);
            ex.getResponseBody().write("OK".getBytes());
            ex.close();
        });
        // A cached pool lets requests overlap; the default executor would run them one at a time,
        // and every one would get 200.
        gateway.setExecutor(Executors.newCachedThreadPool());
        gateway.start();
        menu("Settings/Test connection");
        waitFor("Welcome", 60);
        assertTrue(midlet.settings.config.proxy);
        assertTrue(midlet.settings.config.polling);
        welcomeToConsole();
    }

    @Test
    public void c_allFailedReportsByEmail() throws Exception
    {
        // With the gateway gone as well, every route fails and the report form comes up.
        gateway.stop(0);
        menu("Settings/Test connection");
        waitFor("To send us an error report enter your email address", 60);
        type("Email", "me@example.com");
        press("Send");
        handedToDevice("http://im.chatline.example/failedNet?email=me@example.com");
        press("Cancel");
        waitForScreen(midlet.navigator.consoleChat, 10);
    }

    @Test
    public void d_cancelDuringTheTestReportsByUser() throws Exception
    {
        menu("Settings/Account");
        type("Username", "alice");
        type("Password", "alice123");
        press("Save");
        // a socket that takes the connection and never answers
        ServerSocket silent = new ServerSocket(5000);
        try
        {
            menu("Settings/Test connection");
            waitFor("Testing your connection", 10);
            // Two and a half seconds give the gauge time to reach at least 2 before Cancel.
            Thread.sleep(2500);
            assertTrue(((Gauge) item("Testing your connection")).getValue() >= 2);
            press("Cancel");
            waitFor("The network test was cancelled.", 10);
            press("OK");
            waitFor("To send us an error report choose", 10);
            press("Send");
            // A report after a cancel carries the saved username rather than an email.
            handedToDevice("http://im.chatline.example/failedNet?user=alice");
            press("Cancel");
        }
        finally
        {
            silent.close();
        }
    }

    @Test
    public void e_refusedNetworkEndsTheApp() throws Exception
    {
        // the device refuses the network test's socket, as a phone whose user said no
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(Permission p)
            {
                // Only connect permission to port 5000 is refused; every other check passes, so
                // the JVM goes on working.
                if (p instanceof SocketPermission && p.getName().endsWith(":5000") && p.getActions().indexOf("connect") >= 0)
                    throw new SecurityException(p.toString());
            }
        });
        try
        {
            menu("Settings/Test connection");
            waitFor("was not allowed to connect", 30);
        }
        finally
        {
            // Removed in finally so a failed wait cannot leave the manager installed.
            System.setSecurityManager(null);
        }
        press("OK");
        assertTrue(((Boolean) field(midlet, "destroyed")).booleanValue());
    }

    private static void welcomeToConsole() throws Exception
    {
        press("Start");
        waitFor("Account", 10);
        press("Cancel");
        waitForScreen(midlet.navigator.consoleChat, 10);
    }
}
