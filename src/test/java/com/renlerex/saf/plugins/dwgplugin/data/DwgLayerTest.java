package com.renlerex.saf.plugins.dwgplugin.data;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.dwgplugin.DwgIntegration;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Importing a DWG file again: its layer meets the layer of the same name that the model holds,
 * and the geometry on that layer finds it by the layer's id. The import needs the program, so
 * this runs in it behind the licence gate.
 */
public class DwgLayerTest
{
    @Test
    public void layerImportedAgainIsFoundByItsId() throws Exception
    {
        List<String> out = GatedStart.run(150, "--job", ImportAgain.class.getName(), SMC.class.getName());
        assertTrue(String.join("\n", out), out.contains("LAYER found true"));
    }

    public static class ImportAgain implements Runnable
    {
        @Override
        public void run()
        {
            SModel model = new SModel();
            Layer walls = new Layer();
            walls.name.setValue("Walls", true);
            model.add(walls);
            DwgIntegration converter = new DwgIntegration(model, new File("plan.dwg"), null, 1f);

            new DwgLayer(7, "Walls").convert(converter);

            System.out.println("LAYER found " + (converter.get("7") == walls));
        }
    }
}
