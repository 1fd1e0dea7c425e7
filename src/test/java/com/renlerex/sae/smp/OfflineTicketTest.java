/*
 * Asks LicensingUtils to save an offline ticket while both service URLs point at a local server
 * from SignInServerStandIn, and expects an HTTP 401 and no zip file.
 */
package com.renlerex.sae.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.client.HttpClientErrorException;

import signinserver.SignInServerStandIn;

/**
 * Saving the offline ticket asks the licence service; the stand-in refuses and no ticket is saved.
 */
public class OfflineTicketTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ticketIsAskedOfTheLicenceServiceWhichRefuses() throws Exception {
        // Port 0 picks a free port, which is read back below to build the URL.
        HttpServer server = SignInServerStandIn.start(0);
        try {
            String url = "http://localhost:" + server.getAddress().getPort();
            System.setProperty("com.renlerex.os.backend_url", url);
            System.setProperty("com.renlerex.smp.ssc_url", url);
            File zip = new File(folder.getRoot(), "ticket.zip");
            try {
                new LicensingUtils().saveTicketToZip(zip, 1);
                fail("the stand-in gave a ticket");
            } catch (HttpClientErrorException e) {
                assertEquals(401, e.getRawStatusCode());
            }
            // The refused request leaves no partial ticket file.
            assertFalse(zip.exists());
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave it
            // running.
            server.stop(0);
        }
    }
}
