package com.renlerex.bcf.interfaces;

/**
 * A model component referred to by a viewpoint. Selected, visible and color are the BCF 2.0
 * form; BCF 2.1 expresses them through the component lists of IComponents.
 */
public interface IComponent {
	String getOriginatingSystem();

	void setOriginatingSystem(String value);

	String getAuthoringToolId();

	void setAuthoringToolId(String value);

	String getIfcGuid();

	void setIfcGuid(String value);

	boolean isSelected();

	void setSelected(boolean value);

	boolean isVisible();

	void setVisible(boolean value);

	byte[] getColor();

	void setColor(byte[] value);
}
