/*
 * Value type naming a backend environment by a string id plus one of three types, with TEST, BETA
 * and PROD as ready-made instances. Equality compares both fields, so a newly built environment
 * equal in id and type can stand in for a constant.
 */
package com.renlerex.smp;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Objects;

@ExtensionInterface
public final class BackendEnvironment
{
    public static final BackendEnvironment TEST = new BackendEnvironment("test", BackendEnvironmentType.TEST);
    public static final BackendEnvironment BETA = new BackendEnvironment("beta", BackendEnvironmentType.BETA);
    public static final BackendEnvironment PROD = new BackendEnvironment("prod", BackendEnvironmentType.PROD);
    private final String id;
    private final BackendEnvironmentType type;


    public BackendEnvironment(String id, BackendEnvironmentType type)
    {
        super();
        this.id = id;
        this.type = type;
    }


    public String getId()
    {
        return id;
    }


    public BackendEnvironmentType getType()
    {
        return type;
    }


    public static enum BackendEnvironmentType
    {
        TEST, BETA, PROD
    }


    @Override
    public int hashCode()
    {
        return Objects.hash(id, type);
    }


    /**
     * For example, new BackendEnvironment("beta", BackendEnvironmentType.BETA).equals(BETA) is
     * true. Null fields compare equal to null through Objects.equals, and a null obj fails the
     * instanceof check and returns false.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof BackendEnvironment)) {
            return false;
        }
        BackendEnvironment other = (BackendEnvironment) obj;
        return Objects.equals(id, other.id) && Objects.equals(type, other.type);
    }
}
