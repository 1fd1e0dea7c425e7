package com.renlerex.saf.plugins.presentationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The version read from a BCF file decides which importer the presentation panel uses (job F,
 * import BCF): PresentationUtils.getBCFVersion gives 2.0 and 2.1 for archives that BCFAgent wrote
 * (one topic, project wrapper WProjectExtension), 1.0 for an archive without bcf.version as
 * BCFReporter writes it, and refuses a file that is no BCF.
 */
public class BcfVersionProbeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void versionOfWrittenArchivesAndOfAnOldOne() throws Exception {
        assertEquals("2.0", PresentationUtils.getBCFVersion(resource("issues-2_0.bcfzip")));
        assertEquals("2.1", PresentationUtils.getBCFVersion(resource("issues-2_1.bcf")));

        File old = folder.newFile("old.bcfzip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(old))) {
            zip.putNextEntry(new ZipEntry("0a6c2f4e-8d1b-4c7e-9f3a-5b2d7e1c9a40/markup.bcf"));
            zip.write("<Markup/>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        assertEquals("1.0", PresentationUtils.getBCFVersion(old));

        try {
            PresentationUtils.getBCFVersion(folder.newFile("notes.txt"));
            fail("a file that is no BCF archive was read");
        } catch (Exception expected) {
            assertEquals("Not a bcf file.", expected.getMessage());
        }
    }

    private static File resource(String name) throws Exception {
        return new File(BcfVersionProbeTest.class.getResource(name).toURI());
    }
}
