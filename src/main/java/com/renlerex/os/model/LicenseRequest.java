package com.renlerex.os.model;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * Body of a licence check-out. The suggested expiry is sent as an ISO-8601 date-time.
 */
@Data
public class LicenseRequest
{
    private ProductType productType;
    private ProductVersion productVersion;
    private String hardwareInfo;
    private Boolean borrowLicense;
    private String expiryTimeSuggestion;


    public void setExpiryTimeSuggestion(OffsetDateTime expiryTimeSuggestion)
    {
        this.expiryTimeSuggestion = expiryTimeSuggestion == null ? null : expiryTimeSuggestion.toString();
    }
}
