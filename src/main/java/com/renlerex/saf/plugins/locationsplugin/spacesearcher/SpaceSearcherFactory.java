/*
 * Chooses and configures a space searcher for a construction product by testing its type in a
 * fixed order and returning the first match, so branch order decides which settings win when a
 * product fits several tests. Walls, doors, windows and openings, and horizontal parts each get
 * their own searcher class. Every other product gets a BetweenSpacesSpaceSearcher whose
 * constructor arguments and setters vary by category. The private low-object test feeds one of
 * these branches, and space groups are the one case that yields null.
 */
package com.renlerex.saf.plugins.locationsplugin.spacesearcher;

import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SCeiling;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SEnergyConversionDevice;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowStorageDevice;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowTerminal;
import com.renlerex.sae.renlerex.construction.buildingservices.SFlowTreatmentDevice;
import com.renlerex.sae.renlerex.construction.structure.SAssembly;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;

/**
 * Factory class for creating {@link SpaceSearcher}'s suitable for the
 * construction product type.
 */
@ExtensionInterface
public class SpaceSearcherFactory
{
    /**
     * Gets a {@link SpaceSearcher} suitable for the provided construction product. If no suitable
     * space searcher is available, null will be returned.
     * @param product the construction product for which to return a space searcher.
     * @return The suitable space searcher for the provided construction product or null if no
     * space searcher could be found.
     */
    public static SpaceSearcher getSpaceSearcher(SProduct product)
    {
        if (product instanceof SWall)
        {
            return new WallSpaceSearcher(product);
        }
        else if (product instanceof SDoor || product instanceof SWindow ||
                product instanceof SOpening)
        {
            return new DoorWindowSpaceSearcher(product);
        }
        else if (product instanceof SCeiling)
        {
            // Ceilings are checked before slabs, roofs and coverings so that they alone search
            // below instead of using the default direction.
            return new HorizontalComponentSpaceSearcher(product, SpaceSearcher.SearchDirection.SearchBelow);
        }
        else if (product instanceof SSlab ||
                product instanceof SRoof ||
                (product instanceof SCovering &&
                        !BuildingIndustryDomains.isBuildingServiceDomain(product)))
        {
            // A covering that belongs to a building-service domain fails this test and is handled
            // by a later branch instead.
            return new HorizontalComponentSpaceSearcher(product);
        }
        else if (product instanceof SBeam)
        {
            return new BetweenSpacesSpaceSearcher(product);
        }
        else if (product instanceof SStair)
        {
            BetweenSpacesSpaceSearcher stairSearcher = new BetweenSpacesSpaceSearcher(product);
            // Stairs keep the default constructor settings and only add the preference for
            // intersecting spaces.
            stairSearcher.setPreferIntersecting(true);
            return stairSearcher;
        }
        else if ((product instanceof SObject && BuildingIndustryDomains.isBuildingServiceDomain(product))
                || (product instanceof SObject && isLowObject((SObject) product))
                || product instanceof SFlowTerminal
                || product instanceof SEnergyConversionDevice
                || product instanceof SFlowStorageDevice
                || product instanceof SFlowTreatmentDevice)
        {
            BetweenSpacesSpaceSearcher objSearcher = new BetweenSpacesSpaceSearcher(product, 200, false);
            objSearcher.setUsePrimarilyStoreySpaces(true);
            objSearcher.setPreferIntersecting(true);
            // Setting minimumProductIntersectionFactor is the only tuning here done through a
            // field rather than a setter.
            objSearcher.minimumProductIntersectionFactor = 0.01;
            return objSearcher;
        }
        else if (product instanceof SDistributionElement ||
                product instanceof SCovering)
        {
            // Same setup as the branch above but with 600 in place of 200, for distribution
            // elements and any covering not already taken by an earlier branch.
            BetweenSpacesSpaceSearcher objSearcher = new BetweenSpacesSpaceSearcher(product, 600, false);
            objSearcher.setUsePrimarilyStoreySpaces(true);
            objSearcher.setPreferIntersecting(true);
            objSearcher.minimumProductIntersectionFactor = 0.01;
            return objSearcher;
        }
        else if (product instanceof SAssembly)
        {
            BetweenSpacesSpaceSearcher assemblySearcher = new BetweenSpacesSpaceSearcher(product, 600, false);
            // Unlike the two branches above, storey spaces are explicitly not preferred for
            // assemblies, and no minimum intersection factor is set.
            assemblySearcher.setUsePrimarilyStoreySpaces(false);
            assemblySearcher.setPreferIntersecting(true);
            return assemblySearcher;
        }
        else if (product instanceof SColumn ||
                product instanceof SRailing ||
                product instanceof SFurniture ||
                product instanceof SObject)
        {
            BetweenSpacesSpaceSearcher objSearcher = new BetweenSpacesSpaceSearcher(product, -20, true);
            objSearcher.setPreferIntersecting(true);
            return objSearcher;
        }
        else if (product instanceof SSpace)
        {
            if (((SSpace) product).isSpaceGroup())
            {
                // A space group gets no searcher, so callers must handle a null result.
                return null;
            }
            BetweenSpacesSpaceSearcher spaceSearcher = new BetweenSpacesSpaceSearcher(product, 600, true);
            spaceSearcher.setHorizontalTolerance(600);
            spaceSearcher.setDirection(SpaceSearcher.SearchDirection.SearchInAllDirections);
            return spaceSearcher;
        }
        else
        {
            /* General case for all other objects. */
            return new BetweenSpacesSpaceSearcher(product);
        }
    }

    private static boolean isLowObject(SObject obj)
    {
        // The object counts as low when it is broad and flat relative to its footprint, measured
        // as height divided by the square root of the footprint area.
        Area objArea = LayoutPlugin.polygonToArea(LayoutPlugin.getFootprint(obj));
        double objAreaM = LayoutPlugin.getArea(objArea);
        // Height is divided by 1000 before it is compared with the square root of the area.
        double objHeightM = obj.height.getDoubleValue() / 1000;
        double objAreaRes = 1.5;
        double objHeightRes = 1.0;
        double objAreaSqrt = Math.sqrt(objAreaM);
        // Example: an area of 4 with a height of 1500 gives 1.5 / 2 = 0.75, which is below 1.0,
        // and 4 is above 1.5, so the object is low. An area of 1 with a height of 200 gives 0.2,
        // which is below 0.3, so that object is low too. With zero area and zero height the ratio
        // is NaN, and the explicit height check catches it. With zero area and a nonzero height
        // the ratio is infinite, so the result is false.
        if (objAreaM > objAreaRes && (objHeightM / objAreaSqrt) < objHeightRes)
            return true;
        else if ((objHeightM / objAreaSqrt) < 0.3 || obj.height.getDoubleValue() == 0)
            return true;
        else
            return false;
    }
}
