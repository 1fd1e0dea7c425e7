package com.renlerex.sae.smp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trial marker behind Licensing.applyTrial (job L, trials): the first user gets the trial, the
 * same user keeps it, another user finds it used, and a marker or record removed afterwards counts
 * as tampering. The user's own trial preferences are put back after each test.
 */
public class TrialUtilsTest {

    private static final String KEY = "9.9";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, String> saved = new HashMap<>();

    @Before
    public void keepAndClearTrialPreferences() throws Exception {
        for (String key : TrialUtils.preferences.keys()) {
            saved.put(key, TrialUtils.preferences.get(key, null));
        }
        TrialUtils.preferences.clear();
    }

    @After
    public void restoreTrialPreferences() throws Exception {
        TrialUtils.preferences.clear();
        for (Map.Entry<String, String> e : saved.entrySet()) {
            TrialUtils.preferences.put(e.getKey(), e.getValue());
        }
        TrialUtils.preferences.flush();
    }

    @Test
    public void trialIsKeptByItsUserAndUsedForAnother() {
        File data = folder.getRoot();
        assertEquals(TrialUtils.TrialStatus.OK, new TrialUtils(data, KEY, "anna").getStatus());
        assertEquals(TrialUtils.TrialStatus.OK, new TrialUtils(data, KEY, "Anna").getStatus());
        assertEquals(TrialUtils.TrialStatus.USED, new TrialUtils(data, KEY, "bert").getStatus());
    }

    @Test
    public void removedRecordOrMarkerIsTampering() throws Exception {
        File data = folder.getRoot();
        assertEquals(TrialUtils.TrialStatus.OK, new TrialUtils(data, KEY, "anna").getStatus());
        File[] markers = data.listFiles();
        assertEquals(1, markers.length);

        TrialUtils.preferences.clear();
        assertEquals(TrialUtils.TrialStatus.TAMPERED, new TrialUtils(data, KEY, "anna").getStatus());

        assertEquals(true, markers[0].delete());
        TrialUtils.preferences.put(KEY, "anna");
        assertEquals(TrialUtils.TrialStatus.TAMPERED, new TrialUtils(data, KEY, "anna").getStatus());
    }
}
