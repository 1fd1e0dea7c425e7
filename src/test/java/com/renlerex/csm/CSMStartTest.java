package com.renlerex.csm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlerex.smc.GatedStart;

import java.util.List;

import org.junit.Test;

/**
 * The Ruleset Manager starts behind the licence gate: the sign-in stand-in refuses, the free viewer
 * is chosen, and the application builds its four plug-ins and its ruleset perspective.
 */
public class CSMStartTest {

    @Test
    public void rulesetManagerStartsAsFreeViewerWithItsPluginsAndPerspective() throws Exception {
        List<String> out = GatedStart.run(CSM.class.getName());
        String all = String.join("\n", out);

        assertTrue(all, out.contains("SESSION viewer=true checker=false modules=0"));
        assertEquals(all, 4, out.stream().filter(l -> l.startsWith("PLUGIN ")).count());
        assertTrue(all, out.contains("PLUGIN com.renlerex.csm.plugins.csmmodelfactoryplugin.CSMModelFactoryPlugin"));
        assertTrue(all, out.contains("PLUGIN com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin"));
        String perspective = out.stream().filter(l -> l.startsWith("PERSPECTIVE RSM ")).findFirst().orElse("");
        assertEquals(all, 9, perspective.split("\\|").length);
        assertTrue(all, out.contains("CURRENT RSM"));
    }
}
