/*
 * Checks the roster cache, the privacy list, text wrapping and message list scrollback with no
 * server. Each test builds its object directly and reads its state through public fields. Drawn
 * text is read by painting into a Reader over a StringBuffer, with rows ending in newlines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules contacts and chats rest on: roster order, privacy list items, text wrapping, scrollback. */
public class ChatRulesTest extends Phone
{
    static Jid jid(String s)
    {
        // Every helper JID carries resource r, so the tests can show that the cache matches
        // contacts by bare JID.
        return new Jid(s + "@im.chat.example/r");
    }

    static String names(RosterCache cache)
    {
        String s = "";
        for (int i = 0; i < cache.items.size(); i++)
            s += ((RosterItem) cache.items.elementAt(i)).jid.node + " ";
        return s;
    }

    @Test
    public void rosterKeepsOneSortedEntryPerContact()
    {
        RosterCache cache = new RosterCache();
        // A true result marks a change; here dave is added with subscription 1.
        assertTrue(cache.updateSubscription(jid("dave"), 1, false));
        RosterItem bob = cache.getOrAdd(jid("bob"), false);
        // getOrAdd with false makes an entry that is known only outside the roster: subscription
        // -1 and inRoster false.
        assertEquals(-1, bob.subscription);
        assertFalse("known from frifav only", bob.inRoster);
        cache.updateSubscription(jid("carol"), 3, false);
        // Entries stay sorted by name whatever order they arrive in.
        assertEquals("bob carol dave ", names(cache));

        // Another resource of bob still finds his single entry and moves it into the roster.
        assertTrue(cache.updateSubscription(new Jid("bob@im.chat.example/other"), 3, false));
        assertTrue(bob.inRoster);
        // The same subscription a second time returns false, while passing true as the last
        // argument still returns true.
        assertFalse(cache.updateSubscription(jid("bob"), 3, false));
        assertTrue(cache.updateSubscription(jid("bob"), 3, true));
        assertEquals("bob carol dave ", names(cache));

        // A contact first added through getOrAdd with true starts at subscription 1.
        assertEquals(1, cache.getOrAdd(jid("alice"), true).subscription);
        cache.remove(new Jid("carol@im.chat.example"));
        assertEquals("alice bob dave ", names(cache));
        assertEquals(null, cache.get(jid("carol")));
    }

    @Test
    public void privacyListOrdersAndWritesItsRules()
    {
        ContactList list = new ContactList("selviren");
        list.add(new PrivacyRule("allow", 999, 0));
        list.add(new PrivacyRule("deny", 999, 0));
        list.add(new JidElement(jid("carol"), "deny", 3, 0));
        list.add(new JidElement(new Jid("carol@im.chat.example"), "allow", 5, 0));
        // Both catch-all rules use order 999, which becomes minOrder, while the jid items at 3 and
        // 5 make nextOrder 5 + 1 = 6.
        assertEquals(999, list.minOrder);
        assertEquals(6, list.nextOrder());
        assertTrue(list.contains(new Jid("carol@im.chat.example/x")));
        StringBuffer xml = new StringBuffer();
        list.writeXml(xml);
        // Only one item per target is written: carol's allow at 5 and the allow at 999.
        assertEquals("<list name='selviren'><item type='jid' value='carol@im.chat.example' action='allow' order='5'/>"
            + "<item action='allow' order='999'/></list>", xml.toString());
        // remove reports whether the contact had an item; the second call finds none.
        assertTrue(list.remove(jid("carol")));
        assertFalse(list.remove(jid("carol")));
    }

    static String lines(TextBlock text, int width)
    {
        text.setWidth(width);
        StringBuffer drawn = new StringBuffer();
        // Painting with a height of 1000 draws every wrapped line, and the block's height must
        // equal line count times font height.
        text.paint(new Reader(drawn), 0, 0, 1000, 0, 0, 0);
        assertEquals(text.lineCount * TextBlock.plainFont.getHeight(), text.height);
        return drawn.toString();
    }

    @Test
    public void textWrapsWholeWordsOnFullLinesAndSplitsOthers()
    {
        // The width fits "abcdefghij k", so the whole word abcdefghij fills the first line and klm
        // moves to the second.
        int width = TextBlock.plainFont.stringWidth("abcdefghij k");
        assertEquals("abcdefghij\nklm\n", lines(new ChatMessage("abcdefghij klm", true), width));

        ChatMessage text = new ChatMessage("ab klmnopqrstuvwxyz0123456789", true);
        String drawn = lines(text, width);
        assertTrue(drawn, drawn.startsWith("ab klm"));
        String[] line = StringUtil.split(drawn, "\n");
        // The long word is split across lines; the trailing newline gives split one extra empty
        // piece, hence length - 1.
        assertEquals(line.length - 1, text.lineCount);
        String joined = "";
        for (int i = 0; i < text.lineCount; i++)
        {
            // Every line fits the width, and joining them must rebuild the text, so splitting
            // loses no characters.
            assertTrue(line[i], TextBlock.plainFont.stringWidth(line[i]) <= width);
            joined += line[i];
        }
        assertEquals("ab klmnopqrstuvwxyz0123456789", joined);
    }

    static String shown(MessageList list)
    {
        StringBuffer drawn = new StringBuffer();
        list.paintItems(new Reader(drawn));
        return drawn.toString();
    }

    @Test
    public void scrollbackDropsTheOldestAndStaysWhereScrolled()
    {
        // Five rows high with 105 messages added: the list keeps the newest 100, m6 to m105, and
        // shows the last five.
        MessageList list = new MessageList(0, 0, 200, 5 * TextBlock.plainFont.getHeight(), true);
        for (int i = 1; i <= 105; i++)
            list.addItem(new ChatMessage("m" + i, true));
        assertEquals("m101\nm102\nm103\nm104\nm105\n", shown(list));
        // navigate(3) reaches the top, where the oldest kept message is m6.
        list.navigate(3);
        assertEquals("m6\nm7\nm8\nm9\nm10\n", shown(list));
        // While scrolled up, a new message drops m6 and the view keeps its place, now starting at
        // m7.
        list.addItem(new ChatMessage("m106", true));
        assertEquals("m7\nm8\nm9\nm10\nm11\n", shown(list));
        // navigate(4) returns to the end, where a new message is followed and shown last.
        list.navigate(4);
        list.addItem(new ChatMessage("m107", true));
        assertEquals("m106\nm107\n", shown(list));
    }
}
