package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Gives the routes of a space that a route tree lists, and the generator that measures them.
 */
@ExtensionInterface
public interface RouteSolver
{
    /**
     * @param space the space
     * @return the routes that start from the space
     */
    Route[] getRoutes(SSpace space);

    /**
     * @return the generator that the routes are generated and measured with
     */
    RouteGenerator getRouteGenerator();
}
