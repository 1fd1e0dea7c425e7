package com.renlerex.os.model;

import lombok.Data;

/**
 * Licensing configuration of the backend.
 */
@Data
public class ConfigurationResponse
{
    private Integer minimumLicenseRefreshTimeoutSeconds;
}
