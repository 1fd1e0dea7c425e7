package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes the viewpoint's suggested visibility state of several kinds of
 * elements within a 3D application.
 * <p>Java class for ViewSetupHints complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ViewSetupHints">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="SpacesVisible" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="SpaceBoundariesVisible" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="OpeningsVisible" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ViewSetupHints")
public class ViewSetupHints {

  /**
   * JAXB reads and writes these fields directly, because access type is FIELD, so the accessors
   * below are bypassed during marshalling. The Boolean wrapper lets a missing attribute stay null,
   * which is distinct from false, and a null field is left out of the output.
   */
  @XmlAttribute(name = "SpacesVisible")
  protected Boolean spacesVisible;
  @XmlAttribute(name = "SpaceBoundariesVisible")
  protected Boolean spaceBoundariesVisible;
  @XmlAttribute(name = "OpeningsVisible")
  protected Boolean openingsVisible;

  /**
   * Gets the value of the spacesVisible property.
   *
   * @return possible object is
   * {@link Boolean }
   */
  public Boolean isSpacesVisible() {
    // Returns null when the attribute was absent, so unboxing the result into a boolean throws
    // NullPointerException.
    return spacesVisible;
  }

  /**
   * Sets the value of the spacesVisible property.
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public void setSpacesVisible(Boolean value) {
    // Passing null clears the hint, so the attribute is not written on marshalling.
    this.spacesVisible = value;
  }

  /**
   * Gets the value of the spaceBoundariesVisible property.
   *
   * @return possible object is
   * {@link Boolean }
   */
  public Boolean isSpaceBoundariesVisible() {
    return spaceBoundariesVisible;
  }

  /**
   * Sets the value of the spaceBoundariesVisible property.
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public void setSpaceBoundariesVisible(Boolean value) {
    this.spaceBoundariesVisible = value;
  }

  /**
   * Gets the value of the openingsVisible property.
   *
   * @return possible object is
   * {@link Boolean }
   */
  public Boolean isOpeningsVisible() {
    return openingsVisible;
  }

  /**
   * Sets the value of the openingsVisible property.
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public void setOpeningsVisible(Boolean value) {
    this.openingsVisible = value;
  }
}
