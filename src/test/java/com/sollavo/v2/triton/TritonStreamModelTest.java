/*
 * Parses the livestream provisioning file through TritonStreamResolver.parse and checks the
 * resulting TritonStreamModel. provisioning() swaps one substring before parsing, so each test
 * changes a single element. The first test records the stream address after each setStreamFailed
 * call. The second checks which status codes give a stream and what setStatusCode returns.
 */
package com.sollavo.v2.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TritonStreamModel's walk over the stand-in's provisioning (ports, then servers, then transports,
 * then mount points) and its status-code rule.
 */
@RunWith(RobolectricTestRunner.class)
public class TritonStreamModelTest {

    private static TritonStreamModel provisioning(String from, String to) throws Exception {
        // The file holds XML despite its .json name; it is read whole and edited as plain text.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/data/api/triton/livestream/mount=SOLLAVOFM.json")), "UTF-8");
        return TritonStreamResolver.parse(new StringReader(xml.replace(from, to)));
    }

    @Test
    public void failuresWalkPortsThenServersThenTransportsThenMounts() throws Exception {
        // Renames the hls transport's mount suffix to _HLS, so the second transport's addresses
        // can be told apart.
        TritonStreamModel model = provisioning("\"_SC\">hls", "\"_HLS\">hls");
        String first = model.getStream_2();
        // Repeated reads without a failure return the same string instance.
        assertSame(first, model.getStream_2());
        List<String> walk = new ArrayList<>();
        // Strips the trailing lsid query, whose 36-character id differs from run to run.
        walk.add(first.replaceAll("\\?lsid=app:[-0-9a-f]{36}$", ""));
        // Seven failures after the first address. Two ports on the first server, then the second
        // server, then the same three for the second transport. Once all six are used, the model
        // gives empty strings, even after further failures.
        for (int i = 0; i < 7; i++) {
            model.setStreamFailed();
            walk.add(model.getStream_2().replaceAll("\\?lsid=app:[-0-9a-f]{36}$", ""));
        }
        assertEquals(Arrays.asList(
                "http://127.0.0.1:8091/SOLLAVOFM_SC", "http://127.0.0.1:8092/SOLLAVOFM_SC",
                "http://localhost:8091/SOLLAVOFM_SC",
                "http://127.0.0.1:8091/SOLLAVOFM_HLS", "http://127.0.0.1:8092/SOLLAVOFM_HLS",
                "http://localhost:8091/SOLLAVOFM_HLS",
                "", ""), walk);
    }

    @Test
    public void onlyA2xxStatusGivesAStreamThoughCodesBelow400CountAsUsable() throws Exception {
        TritonStreamModel model = provisioning("<status-code>200", "<status-code>302");
        assertEquals("", model.getStream_2());
        // setStatusCode accepts 302 as usable, while it rejects 404 and null.
        assertTrue(model.setStatusCode("302"));
        assertFalse(model.setStatusCode("404"));
        assertFalse(model.setStatusCode(null));
        // a mount without a status, or with an empty status code, is skipped
        assertEquals("", provisioning("status>", "gone>").getStream_2());
        assertEquals("", provisioning("<status-code>200", "<status-code>").getStream_2());
        // a port without a type takes the transport's name as the scheme
        assertTrue(provisioning(" type=\"http\">8091", ">8091").getStream_2().startsWith("http://127.0.0.1:8091/SOLLAVOFM_SC?"));
    }
}
