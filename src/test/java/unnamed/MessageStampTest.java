/*
 * Checks Message on its own, without the phone: stamp formatting that depends on whether the date
 * is today, and the kind names parseKind accepts and refuses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** Message's rules: the delay stamp as a chat shows it, and the message kinds read and written. */
public class MessageStampTest
{
    @Test
    public void stampShowsTheDateOnlyWhenNotToday()
    {
        Message m = new Message();
        assertNull(m.formatStamp());
        Calendar today = Calendar.getInstance();
        int month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DATE);
        // Today's date is written as digits with month and day padded to two, e.g. month 3 and day
        // 7 give "03" and "07"; the time part is shown unpadded as 9:5.
        m.timestamp = today.get(Calendar.YEAR) + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day + "T09:05:00";
        assertEquals("9:5", m.formatStamp());
        m.timestamp = "20240131T23:59:07";
        assertEquals("2024-1-31 23:59", m.formatStamp());
    }

    @Test
    public void unknownKindsAreRefusedAndErrorsHaveNoName()
    {
        Message m = new Message();
        assertTrue(m.parseKind("headline") && m.kind == Message.headline && m.kindName().equals("headline"));
        // error parses, yet its kindName is empty.
        assertTrue(m.parseKind("error") && m.kind == Message.error && m.kindName().equals(""));
        assertTrue(!m.parseKind("bogus") && !m.parseKind(null));
    }
}
