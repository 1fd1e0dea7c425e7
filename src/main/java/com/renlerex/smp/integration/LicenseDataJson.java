/*
 * Maps a JSON object under root name "license" with snake_case keys to three string fields. Expiry
 * and machine checks are skipped by Jackson through @JsonIgnore, and the expiry string is parsed
 * with one shared pattern.
 */
package com.renlerex.smp.integration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonRootName("license")
public class LicenseDataJson {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseDataJson.class);
    /**
     * Shared by all instances; parsing uses the JVM default time zone, so "2030-01-01 00:00:00"
     * means local midnight.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @JsonProperty("machine_id")
    private String machineId;

    @JsonProperty("expiration_date")
    private String expirationDate;

    @JsonProperty("product_id")
    private String productId;

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * True only when the expiry parses and lies strictly after now; a parse failure is logged and
     * counts as expired.
     */
    @JsonIgnore
    synchronized public boolean isValidDate() {
        try {
            Date date = DATE_FORMAT.parse(getExpirationDate());
            return date.getTime() > System.currentTimeMillis();
        } catch (ParseException e) {
            LOG.error("Errro parsing date", e);
        }

        return false;
    }

    /**
     * The argument must not be null because equals is called on it; a null stored id compares
     * unequal.
     */
    @JsonIgnore
    public boolean isValidMachineId(String machineId) {
        return machineId.equals(this.machineId);
    }

    /**
     * Returns null instead of throwing when the string does not match the pattern.
     */
    @JsonIgnore
    public Date getExpirationAsDate(){
        try {
            Date date = DATE_FORMAT.parse(getExpirationDate());
            return date;
        } catch (ParseException e) {
            LOG.error("Error parsing date", e);
        }
        return null;
    }
}
