/*
 * Checks a byte pipe and the XML parser that reads from it: each test wires a fresh PipeStream to
 * a PipeOutputStream and writes from a second thread while the test thread reads. The feed helper
 * sends UTF-8 bytes in small slices, so tags, entities and the two-byte é can fall across writes.
 * The parser tests step through the stream with nextTag, expect, skip and readText, checking
 * tagName, eventType and attributes after each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;

import org.junit.Test;

/** The XML stream rules XmppSession rests on: the pipe ConnectThread writes into, and XmlParser reading it. */
public class XmlStreamTest
{
    /**
     * JUnit 4 makes a new test object for each test method, so every test connects its own pair of
     * pipe ends.
     */
    private final PipeOutputStream out = new PipeOutputStream();
    private final PipeStream in = new PipeStream();

    /** Writes the text a few bytes at a time from another thread, then closes the pipe. */
    private XmlParser feed(final String xml) throws Exception
    {
        in.connect(out);
        new Thread()
        {
            public void run()
            {
                try
                {
                    byte[] b = xml.getBytes("UTF-8");
                    // A 10-byte text goes out as writes of 3, 3, 3 and 1 bytes, because Math.min
                    // caps the last write at b.length - i = 1.
                    for (int i = 0; i < b.length; i += 3)
                    {
                        out.write(b, i, Math.min(3, b.length - i));
                        Thread.sleep(1);
                    }
                    // Closing after the last write is what ends the stream for the reader, and
                    // textAndSeveralBodies relies on that for its EOFException.
                    out.close();
                }
                catch (Exception e)
                {
                    // Wrapped because Thread.run cannot throw checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        }.start();
        XmlParser parser = new XmlParser();
        parser.open(in, "UTF-8");
        return parser;
    }

    @Test
    public void streamSplitAcrossWrites() throws Exception
    {
        XmlParser xml = feed("<?xml version='1.0'?><stream:stream xmlns:stream='s' id='a1'>"
            + "<iq type='result' id='s1'><query xmlns='jabber:iq:auth'>\n<username/><password/></query></iq>"
            + "<message from='b@h'><body>caf\u00e9 &amp; tea</body><x stamp='1'/></message><list/>");
        // The XML declaration is passed over, so the first nextTag lands on stream:stream.
        assertEquals(2, xml.nextTag());
        assertEquals("stream:stream", xml.tagName);
        assertEquals("a1", xml.getAttribute(null, "id"));
        // A null namespace and an empty one both find the unprefixed id.
        assertEquals("a1", xml.getAttribute("", "id"));

        xml.nextTag();
        xml.expect(2, null, "iq");
        try
        {
            // The parser is on the start of iq, so expecting the other event throws XmppException.
            xml.expect(3, null, "iq");
            fail("an end tag was expected");
        }
        catch (XmppException e)
        {
        }
        xml.nextTag();
        assertEquals("query", xml.tagName);
        // The xmlns declaration is listed as attribute 0, like an ordinary attribute.
        assertEquals("xmlns", xml.attributeName(0));
        assertEquals("jabber:iq:auth", xml.attributeValue(0));
        xml.nextTag();
        assertEquals("username", xml.tagName);
        // The empty element username still gives a separate event, with the same tagName.
        assertEquals(3, xml.nextTag());
        assertEquals("username", xml.tagName);
        xml.nextTag();
        xml.skip();
        assertEquals(3, xml.eventType);
        assertEquals("password", xml.tagName);
        // skip has already left the parser at password's end, and a second skip there stays on
        // password.
        xml.skip();
        assertEquals("password", xml.tagName);
        xml.nextTag();
        assertEquals("query", xml.tagName);
        xml.nextTag();

        xml.nextTag();
        // skip from message's start passes its text, entity and child x and stops at message's own
        // end.
        xml.skip();
        assertEquals(3, xml.eventType);
        assertEquals("message", xml.tagName);

        xml.nextTag();
        assertTrue(xml.isEmptyElement());
        // For an empty element, readText gives "" and leaves the parser at that element's end.
        assertEquals("", xml.readText());
        assertEquals(3, xml.eventType);
        assertEquals("list", xml.tagName);
    }

    @Test
    public void textAndSeveralBodies() throws Exception
    {
        XmlParser xml = feed("<?xml version='1.0'?><body sid='1'><status>caf\u00e9 &amp; tea</status><list></list></body>"
            + "<?xml version='1.0'?><body/>");
        xml.nextTag();
        xml.nextTag();
        // readText decodes &amp; and é and stops at status's end.
        assertEquals("caf\u00e9 & tea", xml.readText());
        assertEquals(3, xml.eventType);
        xml.nextTag();
        assertFalse(xml.isEmptyElement());
        xml.nextTag();
        xml.nextTag();
        assertEquals("body", xml.tagName);
        // The second XML declaration in the middle of the stream is passed over, like the first.
        assertEquals(2, xml.nextTag());
        assertEquals("body", xml.tagName);
        assertEquals(3, xml.nextTag());
        try
        {
            xml.nextTag();
            fail("the closed pipe ends the stream");
        }
        catch (EOFException e)
        {
        }
    }

    @Test
    public void pipeBlocksUntilDataAndEndsAfterClose() throws Exception
    {
        in.connect(out);
        new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(300);
                    out.write(new byte[] {1, 2, 3}, 0, 3);
                    Thread.sleep(300);
                    out.close();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        long start = System.currentTimeMillis();
        byte[] b = new byte[10];
        // The read waits for the writer and gives only the 3 bytes that came, though 10 were asked
        // for.
        assertEquals(3, in.read(b, 0, 10));
        // The threshold sits 50 ms under the writer's 300 ms sleep, leaving room for timer
        // granularity.
        assertTrue(System.currentTimeMillis() - start >= 250);
        // Once the pipe is closed and its bytes are read, read gives -1.
        assertEquals(-1, in.read());
        try
        {
            out.write(4);
            fail("a closed pipe takes no writes");
        }
        catch (java.io.IOException e)
        {
        }
    }
}
