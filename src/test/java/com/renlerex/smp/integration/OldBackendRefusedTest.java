/*
 * Runs ApplicationIntegration against a sign-in HTTP server started on a free local port, whose
 * address reaches it through a system property. Each test gets a new temporary directory for the
 * integration config and licence files, and answers the integration's questions through a dynamic
 * proxy of IntegrationCallBackHandler that dispatches on the method name and records what it was
 * given. The assertions then compare the product that startup returns with the calls the proxy
 * saw.
 */
package com.renlerex.smp.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.renlerex.smp.ApplicationIntegrationParameters;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.smp.IntegrationCallBackHandler;
import com.renlerex.smp.IntegrationError;
import com.renlerex.smp.IntegrationLoginDetails;
import com.renlerex.smp.RenlerexProduct;
import com.renlerex.smp.SMVLoginDataInterface;
import com.renlerex.smp.SMVLoginEnum;
import com.renlerex.smp.UserAction;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import signinserver.SignInServerStandIn;

/**
 * The old licensing service against the sign-in server stand-in: a refused sign-in is asked again
 * and the viewer choice starts the free viewer; an offline licence not made for this machine is
 * not installed; the viewer's registration dialog is shown an expired offline licence, and closing
 * it without a licence ends the start.
 */
public class OldBackendRefusedTest {

    private HttpServer server;
    private ApplicationIntegration integration;
    private ApplicationIntegrationParameters parameters;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; the port actually bound is read back for the
        // URL.
        server = SignInServerStandIn.start(0);
        System.setProperty(ApplicationIntegration.SSC_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort());
        // A fresh directory per test keeps a licence or config written by one test from reaching
        // another.
        File dir = Files.createTempDirectory("ssc").toFile();
        parameters = new ApplicationIntegrationParameters();
        parameters.setIntegrationConfigFile(new File(dir, "integration.config"));
        parameters.setLicenseFileDirectory(new File(dir, "licenses"));
        integration = new ApplicationIntegration(BackendEnvironment.TEST, parameters, "SMC", false);
    }

    @After
    public void stop() {
        // The server stops without delay and the property is cleared, so later code in the same
        // JVM no longer sees this URL.
        server.stop(0);
        System.clearProperty(ApplicationIntegration.SSC_URL_PROPERTY);
    }

    @Test
    public void refusedSignInStartsTheFreeViewer() {
        List<Object> errors = new ArrayList<>();
        List<String> switchedTo = new ArrayList<>();
        // A one-element array, because the lambda may capture only effectively final variables but
        // may change an array's content.
        int[] logins = {0};
        IntegrationCallBackHandler callback = (IntegrationCallBackHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IntegrationCallBackHandler.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getUsernameAndPasswordOrOffline":
                            // Credentials on the first ask and null on the second; the test
                            // expects exactly two asks, the second coming after the refused
                            // sign-in.
                            return ++logins[0] == 1 ? new IntegrationLoginDetails("user@example.org", "secret") : null;
                        case "errorHandler":
                            errors.add(args[0]);
                            return null;
                        case "switchToProduct":
                            switchedTo.add((String) args[0]);
                            return null;
                        // A proxy handler returning null for a method with a primitive return type
                        // makes the call throw NullPointerException, so these boolean questions
                        // get false; every other method gets null.
                        case "isOfflineLicense":
                        case "registerOptions":
                            return false;
                        default:
                            return null;
                    }
                });

        // Asked for the checker, startup ends with the free viewer after the refusal.
        assertEquals(RenlerexProduct.SMV, integration.startup(callback, RenlerexProduct.SMC));
        assertEquals(2, logins[0]);
        // The refusal is reported once, as invalid checkout data, and the product switch is asked
        // once, to the viewer's free mode.
        assertEquals(List.of(IntegrationError.LICENSING_CHECKOUT_INVALID_CHECKOUT_DATA), errors);
        assertEquals(List.of("SMC_IN_SMV_FREE_MODE"), switchedTo);
    }

    @Test
    public void offlineLicenseOfAnotherMachineIsRefused() {
        // The licence names another machine while its expiration lies ahead; activation must
        // return false.
        String license = "{\"license\":{\"machine_id\":\"another-machine\",\"product_id\":\"SMC\","
                + "\"expiration_date\":\"2999-01-01 00:00:00\"}}";
        assertFalse(integration.activateOfflineLicense(license));
    }

    @Test
    public void expiredOfflineLeaseShowsTheViewerDialogAndClosingEndsTheStart() throws Exception {
        // The licence directory does not exist yet in the fresh temporary directory, so it is made
        // before the already expired licence file is written into it.
        parameters.getLicenseFileDirectory().mkdirs();
        Files.write(new File(parameters.getLicenseFileDirectory(), "offline-license.json").toPath(),
                ("{\"license\":{\"machine_id\":\"m\",\"product_id\":\"SMV_PRO\","
                        + "\"expiration_date\":\"2000-01-01 00:00:00\"}}").getBytes(StandardCharsets.UTF_8));
        // A separate integration for the Pro viewer uses the same parameters and so the same
        // licence directory.
        ApplicationIntegration viewer = new ApplicationIntegration(BackendEnvironment.TEST, parameters, "SMV_PRO", false);
        List<SMVLoginEnum> shown = new ArrayList<>();
        IntegrationCallBackHandler callback = (IntegrationCallBackHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IntegrationCallBackHandler.class},
                (proxy, method, args) -> {
                    // An assertion failing inside the handler is thrown out of the startup call;
                    // the handler records which login view the dialog was given and sets CLOSE as
                    // the user's answer.
                    if (method.getName().equals("showSMVRegistrationDialog")) {
                        SMVLoginDataInterface data = (SMVLoginDataInterface) args[0];
                        assertNotNull(data.getLicenseExpirationDate());
                        shown.add(data.getSMVLogin());
                        // as the dialog does before the user chooses
                        data.setUserAction(UserAction.CLOSE);
                    }
                    // Only isOfflineLicense answers, with true; all other calls get null.
                    return method.getName().equals("isOfflineLicense") ? Boolean.TRUE : null;
                });

        // Closing the dialog without a licence makes startup return Invalid, and the dialog was
        // shown once, with the Pro licence view.
        assertEquals(RenlerexProduct.Invalid, viewer.startup(callback, RenlerexProduct.SMVPro));
        assertEquals(List.of(SMVLoginEnum.ProLicense), shown);
    }
}
