/*
 * Checks how NetUtils treats a server address the user types: which strings validateHostname
 * accepts, and how userFriendlyServerAddress and uriForServerAddress trim it, drop the scheme and
 * default port, and turn http into https.
 */
package it.minnow.foldr.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The server-address rule of the add-account job. */
@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    @Test
    public void aHostWithAPortIsKeptAndTheSchemeAndDefaultPortDropped() {
        assertTrue(NetUtils.validateHostname("localhost:8443"));
        assertEquals("localhost:8443", NetUtils.userFriendlyServerAddress(" localhost:8443 "));
        // Port 443 is dropped here together with the scheme and the path, while port 8443 above is
        // kept.
        assertEquals("files.example.org", NetUtils.userFriendlyServerAddress("https://files.example.org:443/path"));
        assertEquals("https://files.example.org", NetUtils.uriForServerAddress("http://files.example.org"));
    }

    @Test
    public void anEmptyOrMalformedAddressIsRefused() {
        assertFalse(NetUtils.validateHostname("   "));
        assertFalse(NetUtils.validateHostname(":8080"));
        assertFalse(NetUtils.validateHostname("https://a://b"));
        // A port that is not a number gives null rather than the address as typed.
        assertNull(NetUtils.userFriendlyServerAddress("host:notaport"));
    }
}
