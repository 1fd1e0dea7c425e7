/*
 * License situations detected for SMV at login, each carrying a fixed descriptive string that
 * getData returns.
 */
package com.renlerex.smp;

public enum SMVLoginEnum
{
    FreeLicence("LocalSMVFreeLicenseFound"),
    ProLicense("LocalSMVProLicenseFound"),
    ProLicenseFirst("ProLicenseFirstRun"),
    ProLicenseOffLine("ProLicenseOfflineLeaseStarted"),
    ProLicenseExpiring("ProLicenseExpiringSoon"),
    NoLicense("NoLicenseFound");

    String data;


    private SMVLoginEnum(String data)
    {
        this.data = data;
    }


    public String getData()
    {
        return data;
    }
}
