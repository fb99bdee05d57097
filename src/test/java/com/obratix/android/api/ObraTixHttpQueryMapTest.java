/*
 * Checks request signing in ObraTixHttpQueryMap. Keys are lowercased and sorted, and values are
 * percent-encoded with space as %20, "*" as %2A and "~" left as is. The sign is the hex MD5 of the
 * query followed by the key. appendToUri adds the parameters and the sign to a Uri.
 */
package com.obratix.android.api;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObraTixHttpQueryMapTest {

    @Test
    public void signsSortedEncodedQueryAndAppendsIt() throws Exception {
        final ObraTixHttpQueryMap map = new ObraTixHttpQueryMap();
        map.put("b", "x y*~");
        map.put("A", "1");
        final SignedQuery signed = map.getSignedQuery("key");
        assertEquals("a=1&b=x%20y%2A~", signed.query);
        final byte[] md5 = MessageDigest.getInstance("MD5").digest("a=1&b=x%20y%2A~key".getBytes("UTF-8"));
        // "%032x" zero-pads to 32 hex digits, because BigInteger drops leading zeros.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), signed.sign);

        final Uri.Builder builder = Uri.parse("http://p.sdk.example/api/login").buildUpon();
        map.appendToUri(builder, "key");
        // The appended query keeps the key case "A" and its original order, while the sign is
        // computed over the lowercased, sorted form.
        assertEquals("A=1&b=x%20y%2A~&sign=" + signed.sign, builder.build().getEncodedQuery());
    }
}
