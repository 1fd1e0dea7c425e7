package com.renlerex.sae.step;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.step.ifc2x.IFCLSHAPEPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPROFILETYPEENUM;
import com.renlerex.smc.GatedStart;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class ProfileConverterTest
{
    /** The leg slope of an IFC2x3 L profile is an angle: 5 degrees in the file is read in radians, not as a length. */
    @Test
    public void legSlopeOfAnLProfileIsReadAsAnAngle() throws Exception
    {
        List<String> out = GatedStart.run(180, "--job", LegSlopeJob.class.getName(), "com.renlerex.smc.SMC");
        assertTrue(String.join("\n", out), out.contains("L depth 300.0 slope 0.087266"));
    }

    /** Builds an L profile, the factory behind the licence gate, and prints its depth and leg slope. */
    public static class LegSlopeJob implements Runnable
    {
        @Override
        public void run()
        {
            IFCLSHAPEPROFILEDEF l = new IFCLSHAPEPROFILEDEF(IFCPROFILETYPEENUM.AREA, null, null, new IFCPOSITIVELENGTHMEASURE("300"),
                new IFCPOSITIVELENGTHMEASURE("200"), new IFCPOSITIVELENGTHMEASURE("20"), null, null, new IFCPLANEANGLEMEASURE(5.0), null, null);
            Number[] values = ((ParametricProfile) new ProfileConverter(new Ifc2xInterface()).createProfile(l, null)).getParameterValues();
            System.out.println(String.format(Locale.ROOT, "L depth %s slope %.6f", values[0], values[5].doubleValue()));
        }
    }
}
