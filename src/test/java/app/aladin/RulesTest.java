/*
 * Runs under Robolectric to check that McryptData gives back the sealed text only with the same
 * key, and answers null otherwise, and that OpenVpnService formats byte counts and bit rates.
 */
package app.aladin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.aladin.core.OpenVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void serverListDecryptsOnlyWithTheSameKey() {
        String sealed = new McryptData("key").encrypt("{\"data\":[]}");
        assertEquals("{\"data\":[]}", new McryptData("key").decrypt(sealed));
        assertNull(new McryptData("other key").decrypt(sealed));
        assertNull(new McryptData("key").decrypt("not hex"));
        assertNull(new McryptData("key").decrypt(sealed.substring(1)));
    }

    @Test
    public void byteCountsAndRatesGetTheirUnits() {
        assertEquals("999 B", OpenVpnService.humanReadableByteCount(999, false));
        assertEquals("1.5 KiB", OpenVpnService.humanReadableByteCount(1536, false));
        assertEquals("800 bit", OpenVpnService.humanReadableByteCount(100, true));
        // With true the count is shown in bits: 250,000 × 8 = 2,000,000, so 2.0 Mbit, while 1536
        // bytes above is 1536 / 1024 = 1.5 KiB.
        assertEquals("2.0 Mbit", OpenVpnService.humanReadableByteCount(250_000, true));
    }
}
