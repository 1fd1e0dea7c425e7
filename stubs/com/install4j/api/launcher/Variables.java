/*
 * Stand-in for the launcher API of the installer builder (com.install4j), which no registry
 * serves. An installed copy reads the compiler variables (version, build date) that the installer
 * wrote; a copy that was not installed by an installer has none, so every lookup fails with an
 * IOException and the application falls back to its own values (SNAPSHOT version, current date).
 */
package com.install4j.api.launcher;

import java.io.IOException;

/**
 * The variables of the installer.
 */
public final class Variables
{
    private Variables()
    {
    }

    /**
     * @throws IOException always: this copy was not installed by an installer, so it has no
     *     compiler variables
     */
    public static String getCompilerVariable(String name) throws IOException
    {
        throw new IOException("No installer variables: the application was not installed by an installer ("
            + name + ")");
    }
}
