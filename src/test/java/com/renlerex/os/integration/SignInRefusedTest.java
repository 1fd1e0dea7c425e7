/*
 * Runs the licensing startup against a local HTTP server from SignInServerStandIn and checks what
 * a refused sign-in leaves behind: the returned product, the product switch, the number of login
 * prompts, the reported errors and the absent certificate file. A dynamic proxy acts as the
 * callback handler and records each prompt, error and switch in lists that the assertions read
 * after startup returns. Before each test the server is started and its URL is published as a
 * system property, and after each test both are undone.
 */
package com.renlerex.os.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.smp.BackendEnvironment;
import com.renlerex.smp.IntegrationCallBackHandler;
import com.renlerex.smp.IntegrationError;
import com.renlerex.smp.IntegrationLoginDetails;
import com.renlerex.smp.RenlerexProduct;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import signinserver.SignInServerStandIn;

/**
 * The start of the checker against the sign-in server stand-in: the server refuses the token and
 * the licence, the login is asked again, and choosing the viewer starts the free viewer.
 */
public class SignInRefusedTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = SignInServerStandIn.start(0);
        // Port 0 lets the system choose a free port, so the URL is built from the port actually
        // bound, and it must be set before startup reads it.
        System.setProperty(BasePathResolver.BACKEND_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Cleared so that later tests in the same JVM do not reach a server that is already
        // stopped.
        System.clearProperty(BasePathResolver.BACKEND_URL_PROPERTY);
    }

    @Test
    public void refusedSignInStartsTheFreeViewer() throws Exception {
        File folder = Files.createTempDirectory("licensing").toFile();
        List<String> logins = new ArrayList<>();
        List<Object> errors = new ArrayList<>();
        List<String> switchedTo = new ArrayList<>();
        // Every callback call goes through the handler below, which matches on the method name
        // only, and any method it does not list answers null.
        IntegrationCallBackHandler callback = (IntegrationCallBackHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IntegrationCallBackHandler.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getUsernameAndPasswordOrOffline":
                            // The first login gives a token the server does not know; then the user
                            // chooses the viewer (no details).
                            logins.add("login");
                            return logins.size() == 1 ? new IntegrationLoginDetails("not-a-token") : null;
                        case "getLicensingParentFolder":
                            return folder;
                        case "getApplicationVersion":
                            return "9.9.0-SNAPSHOT";
                        case "errorHandler":
                            errors.add(args[0]);
                            return null;
                        case "switchToProduct":
                            switchedTo.add((String) args[0]);
                            return null;
                        case "keepLoggedIn":
                        case "isBorrowedLicenseValidInSystem":
                        case "registerOptions":
                            return false;
                        default:
                            return null;
                    }
                });

        assertTrue(OsApiIntegration.isNewLicensing(BackendEnvironment.TEST));
        RenlerexProduct product = new OsApiIntegration(BackendEnvironment.TEST).startup(callback, RenlerexProduct.SMC);

        assertEquals(RenlerexProduct.SMV, product);
        assertEquals(List.of("SMC_IN_SMV_FREE_MODE"), switchedTo);
        // There are two prompts: the first with the unknown token, which the server refuses, and
        // the second answered with null, which ends in the viewer.
        assertEquals(2, logins.size());
        assertEquals(List.of(IntegrationError.LICENSING_CHECKOUT_ACCESS_DENIED), errors);
        // A refused sign-in writes no certificate file into the licensing folder.
        assertFalse(new File(folder, "certificate.integration").exists());
    }
}
