package com.renlerex.bcf.interfaces;

/**
 * Suggested visibility of spaces, space boundaries and openings (BCF 2.1). Null means no hint.
 */
public interface IViewSetupHints {
	Boolean isSpacesVisible();

	void setSpacesVisible(Boolean value);

	Boolean isSpaceBoundariesVisible();

	void setSpaceBoundariesVisible(Boolean value);

	Boolean isOpeningsVisible();

	void setOpeningsVisible(Boolean value);
}
