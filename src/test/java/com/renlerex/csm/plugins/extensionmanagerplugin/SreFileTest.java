/*
 * Round-trips an SRE through SreUtils in memory and checks what is kept, what is reset, and how
 * broken role links and missing resource files are reported as the SRE's roles and the disk
 * change.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlerex.resource.ResourceFile;
import com.renlerex.saf.core.ui.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class SreFileTest {

    /**
     * An SRE saved as .sre and read back keeps its texts and resources (kind, export mark, role
     * links) but not its file or modified state; links to a role that is not in the SRE are broken,
     * and a resource whose file is gone is missing.
     */
    @Test
    public void sreReadsBackAndReportsBrokenLinksAndMissingFiles() throws Exception {
        File dir = Files.createTempDirectory("sre").toFile();
        File ruleset = new File(dir, "walls.cset");
        // One byte each only makes the files exist; the ruleset file's existence is what
        // hasMissingFiles later reports on.
        Files.write(ruleset.toPath(), new byte[] {1});
        File role = new File(dir, "architect.role");
        Files.write(role.toPath(), new byte[] {1});

        SRE sre = new SRE();
        sre.setSreName("Extension-1");
        // Date equality compares milliseconds, so the read-back date must keep the exact value
        // 1000.
        sre.setSreDate(new Date(1000L));
        SreResource rule = new SreResource(new ResourceFile(ruleset, ResourceType.Ruleset.name()));
        rule.setSelected(true);
        rule.addSourceRole(role);
        sre.get(ResourceType.Ruleset).add(rule);
        // File and modified state are set so the read-back checks show the stream carries neither:
        // the read SRE has no file and is unmodified.
        sre.setFile(new File(dir, "x.sre"));
        sre.setModified(true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SreUtils.writeSreToStream(out, sre);
        SRE read = SreUtils.readSreFromStream(new ByteArrayInputStream(out.toByteArray()));

        assertEquals("Extension-1", read.getSreName());
        assertEquals(new Date(1000L), read.getSreDate());
        assertNull(read.getFile());
        assertFalse(read.isModified());
        SreResource back = read.getRulesets().get(0);
        assertEquals(rule, back);
        assertTrue(back.isSelected());
        assertTrue(back.getResourceFile() instanceof ResourceFile);
        // The role was added as a source role but no role resource is in the read SRE, so its
        // absolute file is reported as a broken link.
        assertEquals(Collections.singletonList(role.getAbsoluteFile()), read.getBrokenLinks(back));
        assertTrue(read.hasBrokenLinks());
        assertFalse(read.hasMissingFiles());

        // Adding a role resource for that same file clears the broken link; deleting the ruleset
        // file then makes it missing.
        read.getRoles().add(new SreResource(new ResourceFile(role, ResourceType.Role.name())));
        assertFalse(read.hasBrokenLinks());
        assertTrue(ruleset.delete());
        assertTrue(read.hasMissingFiles());
    }
}
