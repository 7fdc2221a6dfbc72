package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jid's escaping of a network user's name into an address node, and back for display. */
public class JidTest
{
    @Test
    public void everyEscapedCharacterComesBack()
    {
        // One of each escaped character, between plain letters.
        String name = "a b\"&'/:<>@\\z";
        String node = Jid.escape(name);
        assertEquals("a\\20b\\22\\26\\27\\2f\\3a\\3c\\3e\\40\\5cz", node);
        Jid jid = new Jid(node + "@msn.im.chat.example/res");
        assertEquals(name, jid.getNode());
        assertEquals(name + "@msn.im.chat.example", jid.getUnescapedBareJid());
    }

    @Test
    public void otherSequencesStayAsWritten()
    {
        // a tab is sent as a space; unknown or cut sequences are shown as they are
        assertEquals("a\\20b", Jid.escape("a\tb"));
        // \41 and \5d are not sequences escape writes, so they stay, and so does a lone trailing
        // backslash.
        assertEquals("\\2g\\3x\\41\\5d\\", new Jid("\\2g\\3x\\41\\5d\\@x").getNode());
        assertEquals("a\\2", new Jid("a\\2@x").getNode());
    }
}
