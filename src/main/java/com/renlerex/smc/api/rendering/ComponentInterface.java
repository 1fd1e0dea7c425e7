package com.renlerex.smc.api.rendering;

import com.renlerex.geometry.linearalgebra.MVector3d;

import java.util.Collection;
import java.util.UUID;

/**
 * Interface used for managing component colors and visibility. Visibility
 * will only be effective if the component is included in the results.
 */
public interface ComponentInterface
{
	/**
	 * Returns the bounding box of the given components.
	 *
	 * @param ids
	 *            Array of persistent IDs in the project scope.
	 * @param bboxMin
	 *            Minimum corner of the bounding box is stored in this variable.
	 * @param bboxMax
	 *            Maximum corner of the bounding box is stored in this variable.
	 *
	 * @return false in case the bounding box computation fails. Returns false for instance, in case
	 *         some of the components are invalid.
	 */
	boolean getBounds(Collection<UUID> ids, MVector3d bboxMin, MVector3d bboxMax);

	/**
	 * Returns the bounding box of the given components.
	 *
	 * @param id
	 *            Persistent ID in the project scope.
	 * @param bboxMin
	 *            Minimum corner of the bounding box is stored in this variable.
	 * @param bboxMax
	 *            Maximum corner of the bounding box is stored in this variable.
	 *
	 * @return false in case the bounding box computation fails. Returns false for instance, in case the
	 *         component is invalid.
	 */
	boolean getBounds(UUID id, MVector3d bboxMin, MVector3d bboxMax);

	/**
	 * Returns whether the given component is highlighted.
	 *
	 * @param id
	 *            Persistent ID in the project scope.
	 *
	 * @return false if the component is not highlighted.
	 */
	boolean isHighlighted(UUID id);

	/**
	 * Returns whether the given component is visible.
	 *
	 * @param id
	 *            Persistent ID in the project scope.
	 *
	 * @return false if the component is not visible.
	 */
	boolean isVisible(UUID id);

	/**
	 * Returns whether the given component is transparent.
	 *
	 * @param id
	 *            Persistent ID in the project scope.
	 *
	 * @return false if the component is not transparent.
	 */
	boolean isTransparent(UUID id);

	/**
	 * Removes the color with the given color type from the components. In case a component has
	 * multiple colors, the other color types are not affected.
	 *
	 * @param ids
	 *            The component persistent IDs in the project scope.
	 * @param type
	 *            The color type.
	 */
	void removeColor(Collection<UUID> ids, ColorType type);

	/**
	 * Removes the color with the given color type from the component. In case a component has
	 * multiple colors, the other color types are not affected.
	 *
	 * @param id
	 *            The component persistent ID in the project scope.
	 * @param type
	 *            The color type.
	 */
	void removeColor(UUID id, ColorType type);

	/**
	 * Removes the colors with the given color type from all components. In case a component has
	 * multiple colors, the other color types are not affected.
	 *
	 * @param type
	 *            The color type.
	 */
	void removeColors(ColorType type);

	/**
	 * Removes the color types from all components that have the given color type. In case a
	 * component has multiple colors, the other color types are not affected.
	 *
	 * @param type
	 *            The color type.
	 */
	void removeColorsTo(ColorType type);

	/**
	 * Removes all color types related to project components and sets all components visible.
	 * Resets all custom colors that have been defined for any color type. This method only affects
	 * components that are included in the results.
	 */
	void resetColorsAndVisibility();

	/**
	 * Sets the color of the given components. In case the component is already colorized, the new
	 * color replaces the old one.
	 *
	 * @param ids
	 *            Array of persistent IDs in the project scope.
	 * @param color
	 *            The new color of the components.
	 * @param type
	 *            The color type.
	 */
	void setColor(Collection<UUID> ids, ARGBColor color, ColorType type);

	/**
	 * Sets the color of the given component. In case the component is already colorized, the new
	 * color replaces the old one.
	 *
	 * @param id
	 *            Component persistent ID in the project scope.
	 * @param color
	 *            The new color of the component.
	 * @param type
	 *            The color type.
	 */
	void setColor(UUID id, ARGBColor color, ColorType type);

	/**
	 * Sets the color of the given components. In case the component is already colorized, the new
	 * color replaces the old one.
	 *
	 * @param ids
	 *            The component persistent IDs in the project scope.
	 * @param color
	 *            The new color of the components.
	 * @param type
	 *            The color type.
	 */
	void setColor(UUID[] ids, ARGBColor color, ColorType type);

	/**
	 * Returns the color of the given component.
	 *
	 * @param id
	 *            Component persistent ID in the project scope.
	 *
	 * @return The component color, or null in case the component is not colorized.
	 */
	ARGBColor getColor(UUID id);

	/**
	 * Returns the color type of the given component.
	 *
	 * @param id
	 *            Component persistent ID in the project scope.
	 *
	 * @return The color type, or null in case the component is not colorized.
	 */
	ColorType getColorType(UUID id);

	/**
	 * Makes this project components opaque. Does not change the visibility of the elements. This
	 * method only affects components that are included in the results.
	 *
	 * @param ids
	 *            Array of persistent IDs in the project scope.
	 */
	void setOpaque(Collection<UUID> ids);

	/**
	 * Makes this project component opaque. Does not change the visibility of the element. This
	 * method only affects components that are included in the results.
	 *
	 * @param id
	 *            Persistent ID in the project scope.
	 */
	void setOpaque(UUID id);

	/**
	 * Makes all project components opaque. Does not change the visibility of the elements. This
	 * method only affects components that are included in the results.
	 *
	 * @param keepVisibility
	 *            Boolean value indicating whether the current component visibility should be
	 *            maintained or not.
	 */
	void setOpaque(boolean keepVisibility);

	/**
	 * Makes the given project components opaque. Does not change the visibility of the elements.
	 *
	 * @param keepVisibility
	 *            Boolean value indicating whether the current component visibility should be
	 *            maintained or not.
	 * @param ids
	 *            Array of persistent IDs in the project scope.
	 */
	void setOpaque(boolean keepVisibility, Collection<UUID> ids);

	/**
	 * Makes the given project components have the selected level of transparency.
	 *
	 * @param transparency
	 *            Number between 0.0 (opaque) and 1.0 (invisible) showing the transparency level.
	 *
	 * @param ids
	 *            Array of persistent IDs in the project scope.
	 */
	void setTransparency(float transparency, Collection<UUID> ids);

	/**
	 * Makes the project component to have the selected level of transparency.
	 *
	 * @param transparency
	 *            Number between 0.0 (opaque) and 1.0 (invisible) showing the transparency level.
	 *
	 * @param id
	 *            Persistent ID in the project scope.
	 */
	void setTransparency(float transparency, UUID id);

	/**
	 * Makes the project component to have the selected level of transparency. This method only
	 * affects components that are included in the results.
	 *
	 * @param transparency
	 *            Number between 0.0 (opaque) and 1.0 (invisible) showing the transparency level.
	 */
	void setTransparency(float transparency);

	/**
	 * Sets all project components visible.
	 *
	 * @param keepTransparency
	 *            Boolean value indicating whether the current component transparency should be
	 *            maintained or not.
	 */
	void setVisible(boolean keepTransparency);

	/**
	 * Makes the given project components visible.
	 *
	 * @param keepTransparency
	 *            Boolean value indicating whether the current component transparency should be
	 *            maintained or not.
	 * @param ids
	 *            Array of persistent IDs in the project scope.
	 */
	void setVisible(boolean keepTransparency, Collection<UUID> ids);

	/**
	 * Sets the project component visible.
	 *
	 * @param keepTransparency
	 *            Boolean value indicating whether the current component transparency should be
	 *            maintained or not.
	 * @param id
	 *            Persistent ID in the project scope.
	 */
	void setVisible(boolean keepTransparency, UUID id);

	/**
	 * Collects UUIDs of the COMPONENT type objects in the scope. If the all parameter is true the
	 * returned collection contains all valid l1Objects, otherwise only those l1Objects that do not
	 * contain l1ParentObjects and are the top-level objects in the hierarchy.
	 *
	 * @param all
	 *            If true includes all COMPONENT type objects in the result, otherwise only the IDs
	 *            of non-child parent components.
	 * @param result
	 *            Project components' identifiers. Note that the collection can contain duplicate
	 *            IDs.
	 */
	void getUuids(boolean all, Collection<UUID> result);

	/**
	 * Collects UUIDs of the COMPONENT type objects in the scope.
	 *
	 * @param result
	 *            Component identifiers. Note that the collection can contain duplicate IDs.
	 */
	void getUuids(Collection<UUID> result);

	/**
	 * Returns the bounding box of all components.
	 *
	 * @param all
	 *            If true all COMPONENT type objects are included, otherwise only the top-level
	 *            ones.
	 * @param bboxMin
	 *            Minimum corner of the bounding box is stored in this variable.
	 * @param bboxMax
	 *            Maximum corner of the bounding box is stored in this variable.
	 *
	 * @return false in case some of the bounding boxes are invalid.
	 */
	boolean getBounds(boolean all, MVector3d bboxMin, MVector3d bboxMax);

	/**
	 * Returns true if the scope contains the COMPONENT type object. Note that this method does not check for all parent objects
	 * of the input object (consider using getParent functionality in Spatial Element extension
	 * interface if that is needed).
	 *
	 * @param id
	 *            Element persistent ID in the project scope.
	 */
	boolean contains(UUID id);
}
