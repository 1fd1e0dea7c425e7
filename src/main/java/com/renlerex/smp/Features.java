/*
 * License flags, each pairing an options-map key with a token that the key's value must contain.
 */
package com.renlerex.smp;

import java.util.Map;

public enum Features
{
    //@formatter:off
    TRIAL("license_options", "trial"),
    NFR("license_options", "nfr"),
    WORKSTATION("license_type", "workstation"),
    ACADEMIC("license_options", "academic"),
    JAVASCRIPT("features","zKGCZG7cZ6"),
    AUTORUN("features","J61KzOpmwX"),
    SUPER_USER("features","3Y3EjbHCQq");
    //@formatter:on

    private String id;
    private String key;


    private Features(final String key,final String id)
    {
        this.key = key;
        this.id = id;
    }


    public boolean isMatching(Map<String, String> options)
    {
        String value = options != null ? options.get(key) : null;
        // This is a substring test: with license_options set to "trial,nfr", both TRIAL and NFR
        // match. A null map or a missing key yields false.
        return value != null ? value.contains(id) : false;
    }
}
