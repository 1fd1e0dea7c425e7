package com.renlerex.sae.redox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saving a model to its .smc file and opening it again; the security settings the program checks
 * when such a model is opened or saved.
 */
public class ModelFileTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Saves the model to its own file (the Save job) and opens the file again. */
    private Model saveAndOpen(Model model) throws Exception
    {
        File file = new File(folder.getRoot(), "building.smc");
        model.setFile(file);
        Model.saveModel(model, file);
        assertFalse(model.isModified(true));
        return Model.openModel(file, false);
    }

    @Test
    public void savedModelOpensWithItsComponentsPropertiesAndRelations() throws Exception
    {
        Model model = new Model("building");
        SModel building = new SModel();
        model.add(building);
        SBuildingStorey storey = building.create(SBuildingStorey.class);
        building.add(storey);
        storey.name.setValue("Ground floor");
        SWall wall = building.create(SWall.class);
        building.add(wall);
        wall.label.setValue("Wall W-01");
        PropertySet pset = new PropertySet(wall);
        pset.setValue("Reference", StringProperty.class, "W-01", false);
        wall.addExtensionProperty("Pset_WallCommon", pset);
        storey.relate(SContains.class, wall);

        Model opened = saveAndOpen(model);

        assertEquals("building", opened.getName());
        assertEquals(1, opened.findAll(SModel.class).length);
        SWall[] walls = opened.findAll(SWall.class);
        assertEquals(1, walls.length);
        assertEquals("Wall W-01", walls[0].getLabel());
        assertEquals("W-01", walls[0].getPropertyValue("Pset_WallCommon", "Reference"));
        SBuildingStorey openedStorey = opened.findAll(SBuildingStorey.class)[0];
        assertEquals("Ground floor", openedStorey.name.getValue());
        assertEquals(openedStorey, walls[0].getRelated(SContains.class, false, SBuildingStorey.class).first());
        assertFalse(opened.isModified(true));
    }

    /** Values kept in fields that the building and the elements read back by name. */
    @Test
    public void savedBuildingElevationAndElementManufactureInformationOpenAgain() throws Exception
    {
        Model model = new Model("building");
        SModel site = new SModel();
        model.add(site);
        SBuilding building = site.create(SBuilding.class);
        site.add(building);
        building.elevation.setValue(3.5);
        SWall wall = site.create(SWall.class);
        site.add(wall);
        wall.manufactureInformation.setValue("Acme walls");

        Model opened = saveAndOpen(model);

        assertEquals(3.5, opened.findAll(SBuilding.class)[0].elevation.getDoubleValue(), 0.0);
        assertEquals("Acme walls", opened.findAll(SWall.class)[0].manufactureInformation.getValue());
    }

    /**
     * The settings travel with the file. A model opened again asks for the master password
     * before it may be saved; an expired model may not be opened without it, nor may a model
     * with an open password.
     */
    @Test
    public void securitySettingsTravelWithTheFileAndGateOpenAndSave() throws Exception
    {
        Model model = new Model("protected");
        long yesterday = System.currentTimeMillis() - 24L * 3600 * 1000;
        model.setSecuritySettings(new ModelSecuritySettings(ModelSecuritySettings.getSha1Hash("master"),
            ModelSecuritySettings.getSha1Hash("reader"), yesterday));
        assertTrue(model.getSecuritySettings().isValidatedForSave());

        ModelSecuritySettings settings = saveAndOpen(model).getSecuritySettings();

        assertNotNull(settings);
        // The file keeps no bare SHA-1 hash of a password, which a table would give back.
        assertFalse(Arrays.equals(ModelSecuritySettings.getSha1Hash("master"), settings.getMasterPassword()));
        assertFalse(settings.isValidatedForSave());
        assertTrue(settings.isExpired());
        assertFalse(settings.isValidatedForOpen());
        assertTrue(settings.validateOpenPassword("reader"));
        assertFalse(settings.validateOpenPassword("master"));
        assertFalse(settings.validateMasterPassword("reader"));
        assertFalse(settings.isValidatedForSave());
        assertTrue(settings.validateMasterPassword("master"));
        assertTrue(settings.isValidatedForSave());

        ModelSecuritySettings open = new ModelSecuritySettings(ModelSecuritySettings.getSha1Hash("m"), null, 0);
        assertTrue(open.isValidatedForOpen());
        assertTrue(open.validateOpenPassword("anything"));
    }

    /**
     * The Save job run again and again on the same file keeps the file's other entries, such as
     * the data a plug-in stored there. The backups follow the session's product, so this runs in
     * the program behind the licence gate.
     */
    @Test
    public void savingAgainKeepsTheOtherEntriesOfTheFile() throws Exception
    {
        List<String> out = GatedStart.run(150, "--job", SaveAgain.class.getName(), SMC.class.getName());
        assertTrue(String.join("\n", out), out.contains("NOTES kept true"));
    }

    public static class SaveAgain implements Runnable
    {
        @Override
        public void run()
        {
            try {
                File file = new File(Files.createTempDirectory("save-again").toFile(), "building.smc");
                Model model = new Model("building");
                model.setFile(file);
                Model.saveModel(model, file, new ExtensionDataHandler[] {new ExtensionDataHandler() {
                    public String getKey() { return "notes"; }
                    public void writeData(OutputStream out) throws IOException { out.write(42); }
                    public void readData(InputStream in) { }
                }});
                Model.saveModel(model, file);
                Model.saveModel(model, file);
                try (ZipFile zip = new ZipFile(file)) {
                    System.out.println("NOTES kept " + (zip.getEntry("notes") != null));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A file that is missing opens no model, and one that holds no model is refused. */
    @Test
    public void missingAndForeignFilesOpenNoModel() throws Exception
    {
        assertNull(Model.openModel(new File(folder.getRoot(), "missing.smc"), false));
        File text = folder.newFile("notes.smc");
        Files.write(text.toPath(), "not a model".getBytes(StandardCharsets.US_ASCII));
        try {
            Model.openModel(text, false);
            fail("opened a text file as a model");
        } catch (Exception expected) {
            // the file holds no serialized model
            assertTrue(expected.toString(), expected instanceof IOException);
        }
    }
}
