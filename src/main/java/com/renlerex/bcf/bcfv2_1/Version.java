/*
 * Root element Version, with an optional DetailedVersion element and an optional VersionId
 * attribute, both plain strings that JAXB reads and writes through the fields directly.
 */
package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "detailedVersion"
})
@XmlRootElement(name = "Version")
public class Version {

    @XmlElement(name = "DetailedVersion")
    protected String detailedVersion;
    // Neither value is parsed or compared here; a null VersionId leaves the attribute out of the
    // output.
    @XmlAttribute(name = "VersionId")
    protected String versionId;

    public String getDetailedVersion() {
        return detailedVersion;
    }

    public void setDetailedVersion(String value) {
        this.detailedVersion = value;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String value) {
        this.versionId = value;
    }

}
