package com.renlerex.os.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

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
    @JsonIgnore
    private OffsetDateTime expiryTimeSuggestion;


    @JsonProperty("expiryTimeSuggestion")
    String getExpiryTimeSuggestionText()
    {
        return expiryTimeSuggestion == null ? null : expiryTimeSuggestion.toString();
    }
}
