/*
 * Tests DomainConfig and the host fallback used by SdkApiImpl and DomainSwitcher. It covers server
 * config being saved to "obratix-config.ini" and reloaded, server time following the server's
 * clock, and a config_https switch replacing the host list. It also covers falling back past a
 * down host, moving the working host to the front and recording that move in the domain params,
 * and errors that do not show a host is bad leaving the list order alone. SdkApiImpl.helper is
 * static, so tests that depend on host order install a fresh DomainConfig(0) first.
 */
package com.obratix.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obratix.android.TestSupport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class DomainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serverConfigIsSavedAndReloaded() throws Exception {
        final SdkServer server = TestSupport.server();
        server.configHttpList = "http://p2.sdk.example";
        // The server clock runs an hour behind, so getServerTime must follow the server rather
        // than the device clock, within 5 seconds.
        server.clockOffset = -3600 * 1000;
        new SdkApiImpl().initSdk(app);
        assertTrue(app.getFileStreamPath("obratix-config.ini").exists());
        assertTrue(Math.abs(DomainConfig.getServerTime() - server.now()) < 5000);

        // A fresh DomainConfig(0) holds the two built-in hosts. loadLocalConfig then appends the
        // host saved from the server config to the end.
        final DomainConfig config = new DomainConfig(0);
        assertEquals(Arrays.asList("http://pinterface.sdk.example", "http://p.sdk.example"), config.getActiveList());
        config.loadLocalConfig(app);
        assertEquals("http://p2.sdk.example", config.getActiveList().getLast());
        // config_https 1 replaces the whole list with the single https host and sets the switch
        // flag to "1".
        config.applyConfigOnly(new JSONObject("{\"config_https\":1}"));
        assertEquals(Arrays.asList("https://p-secure.sdk.example"), config.getActiveList());
        assertEquals("1", config.getSwitchFlagString());
        server.configHttpList = "";
        server.clockOffset = 0;
    }

    @Test
    public void failingDomainFallsBackAndWorkingOneMovesFirst() throws Exception {
        final SdkServer server = TestSupport.server();
        SdkApiImpl.helper = new DomainConfig(0);
        server.downHosts.add("pinterface.sdk.example");
        try {
            // The first host is down, so the request succeeds on the second. That host moves to
            // the front, and the params record the original host, the current one and one switch.
            SdkApiImpl.request(app, "config", SdkApiImpl.query(), false);
        } finally {
            server.downHosts.clear();
        }
        assertEquals("http://p.sdk.example", SdkApiImpl.helper.getActiveList().getFirst());
        final Map params = new HashMap();
        SdkApiImpl.fillDomainParams(params);
        assertEquals("pinterface.sdk.example", params.get("original_domain"));
        assertEquals("p.sdk.example", params.get("domain"));
        assertEquals("1", params.get("domain_switch_count"));
    }

    @Test
    public void errorsThatProveNothingKeepTheOrder() throws Exception {
        final LinkedList list = new LinkedList(Arrays.asList("http://a.example", "http://b.example"));
        // Host a fails with HttpException and host b answers with a bad response. The caller sees
        // code -10001, and a stays first because neither host proved to work.
        final DomainSwitcher answersNothing = new DomainSwitcher() {
            @Override
            public Object doRequest(final String host) throws HttpException {
                if (host.contains("a.")) {
                    throw new HttpException("down");
                }
                throw new ObraTixExceptionCode(ObraTixExceptionCode.CODE_BAD_RESPONSE, "not json");
            }
        };
        SdkApiImpl.helper = new DomainConfig(0);
        try {
            answersNothing.requestWithFallback(0, list);
            fail();
        } catch (final ObraTixExceptionCode e) {
            assertEquals(-10001, e.mCode);
        }
        assertEquals("http://a.example", list.getFirst());
        try {
            // With only one host that fails, requestWithFallbackThrow rethrows that host's own
            // HttpException.
            answersNothing.requestWithFallbackThrow(0, new LinkedList(Arrays.asList("http://a.example")), "");
            fail();
        } catch (final HttpException e) {
            assertEquals("down", e.getMessage());
        }
    }
}
