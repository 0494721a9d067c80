/*
 * Checks the AppData singleton against the environment: its encryption key, init vector and
 * server-choice URL must equal the CALLBREAK_* variables, AesCrypto must round-trip a message with
 * that key and IV, and formatNumber must group small chip counts and abbreviate large ones.
 */
package com.velveza.callbreakmultiplayer.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velveza.callbreakmultiplayer.utils.AesCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    @Test
    public void messagesRoundTripWithTheKeyAndIvFromTheNativeSettings() throws Exception {
        AppData appData = AppData.getInstance();
        // The test needs these variables set; if one is unset, getenv gives null and the check
        // passes only if the AppData field is null as well.
        assertEquals(System.getenv("CALLBREAK_ENCRYPTION_KEY"), appData.encryptionKey);
        assertEquals(System.getenv("CALLBREAK_INIT_VECTOR"), appData.initVector);
        assertEquals(System.getenv("CALLBREAK_CHOOSE_SERVER_URL"), appData.chooseServerUrl);

        AesCrypto crypto = new AesCrypto();
        // The message holds a non-ASCII character, so the round trip covers more than plain ASCII
        // text.
        String message = "{\"en\":\"GSP\",\"data\":{\"un\":\"Guest ₹\"}}";
        String sent = crypto.encrypt(message, appData.encryptionKey, appData.initVector);
        // trim drops any whitespace around the cipher text, so it is compared by content alone.
        assertNotEquals(message, sent.trim());
        assertEquals(message, crypto.decrypt(sent, appData.encryptionKey, appData.initVector));
    }

    @Test
    public void formatNumberGroupsUpTo99999AndAbbreviatesAbove() {
        // Fixing the default locale to US makes the group separator a comma, as "99,999" expects.
        Locale.setDefault(Locale.US);
        AppData appData = AppData.getInstance();
        assertEquals("99,999", appData.formatNumber(99999));
        // Above 99,999 the figure is cut down to its unit, not rounded: 150,000 gives "150 K",
        // 1,999,999 gives "1 M" and 2,500,000,000 gives "2 B".
        assertEquals("150 K", appData.formatNumber(150000));
        assertEquals("1 M", appData.formatNumber(1999999));
        assertEquals("2 B", appData.formatNumber(2500000000L));
        assertEquals("3 T", appData.formatNumber(3000000000000L));
        // For a negative value only the digit is checked; the sign's form is left open.
        assertTrue(appData.formatNumber(-5).contains("5"));
    }
}
