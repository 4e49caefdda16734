/*
 * Checks Utilities' rules for dates, price grouping and JSON lookups with fixed and clock-relative
 * inputs. Dates are built in the server's "yyyy-MM-dd HH:mm:ss" form so relative wording can be
 * tested against the current clock.
 */
package com.selbevia.mashinakg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selbevia.mashinakg.AppTestRunner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The rules of the shared helpers that the lists, forms and detail pages rest on. */
@RunWith(AppTestRunner.class)
public class UtilitiesTest {

    /**
     * Formats the moment minutesAgo minutes before now in the server's date format; e.g. 5 gives
     * the time five minutes ago.
     */
    private static String serverDate(long minutesAgo) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - minutesAgo * 60000));
    }

    @Test
    public void serverDatesShowHowLongAgoAndFallBackToTheDate() {
        assertEquals("5 minutes ago", Utilities.parseToHumanDate(serverDate(5)));
        // 181 minutes shows as 3 hours and 2881 minutes as 2 days, so the largest whole unit is
        // reported.
        assertEquals("3 hours ago", Utilities.parseToHumanDate(serverDate(3 * 60 + 1)));
        assertEquals("2 days ago", Utilities.parseToHumanDate(serverDate(2 * 24 * 60 + 1)));
        // A date far in the past falls back to dd.MM.yyyy.
        assertEquals("14.03.2024", Utilities.parseToHumanDate("2024-03-14 10:00:00"));
        assertEquals("14.03.2024 10:05", Utilities.parseDateToFullTimestamp("2024-03-14 10:05:00"));
        // Text that is no date is returned as it is, while the timestamp form gives "0".
        assertEquals("not a date", Utilities.parseDate("not a date"));
        assertEquals("0", Utilities.parseDateToTimestamp("not a date"));
    }

    @Test
    public void pricesAreGroupedByThousands() {
        // Digits are grouped in threes from the right with spaces; three digits or fewer stay
        // ungrouped.
        assertEquals("1 250 000", Utilities.roundToThousand("1250000"));
        assertEquals("999", Utilities.roundToThousand("999"));
        // Input that is already grouped comes out the same.
        assertEquals("12 500", Utilities.roundToThousand("12 500"));
    }

    @Test
    public void lookupsByIdAndKeyAnswerMinusOneOrNullWhenNothingMatches() throws Exception {
        JSONArray items = new JSONArray("[{\"id\":3,\"type\":\"car\"},{\"id\":\"7\",\"type\":\"moto\"}]");
        // Ids match whether stored as a number or a string and whether asked for by int or string:
        // the string "7" matches 7 and the number 3 matches "3".
        assertEquals(1, Utilities.getPositionIndex(items, 7));
        assertEquals(0, Utilities.getPositionIndex(items, "3"));
        assertEquals(-1, Utilities.getPositionIndex(items, 0));
        // The value to find comes before the key name it is looked up under.
        assertEquals(7, Utilities.findObjByKeyFromJSON(items, "moto", "type").getInt("id"));
        assertNull(Utilities.findObjByKeyFromJSON(items, "bus", "type"));
        assertNull(Utilities.findObjByIdFromJSON(items, 5));
    }
}
