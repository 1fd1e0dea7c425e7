package com.renlerex.geometry.normalgeneration;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Factory class for the normal generator.
 */
@ExtensionInterface
public class NormalGeneratorFactory {

    /**
     * Returns a new normal generator.
     *
     * @return A new normal generator.
     */
    public static NormalGenerator getNormalGenerator() {
        // Each call constructs a new generator. No instance is cached or shared between callers.
        return new J3dNormalGenerator();
    }

}
