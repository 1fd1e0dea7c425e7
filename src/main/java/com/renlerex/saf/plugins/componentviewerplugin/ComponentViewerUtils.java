package com.renlerex.saf.plugins.componentviewerplugin;

import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.DateProperty;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.IntegerProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.Format;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Static helpers that turn property values into display text for the component view.
 */
@ExtensionInterface
public class ComponentViewerUtils {

  /**
   * Formats the value of the property using the correct format, which is taken from the
   * UnitSettingPlugin.
   *
   * @param property Property to format.
   * @param value Property value to format.
   * @return The formatted value.
   */
  public static Object formatPropertyValue(Property<?> property, Object value) {
    // For typed properties the property's own value is formatted and the value argument is
    // ignored; value is only used by the later branches.
    if (property instanceof DoubleProperty) {
      Format fmt = getFormatForQuantity((DoubleProperty)property);
      return fmt.format(property.getValue());
    } else if (property instanceof IntegerProperty) {
      Format fmt = UnitSettingPlugin.getInstance().getDecimalFormat();
      return fmt.format(property.getValue());
    } else if (property instanceof BooleanProperty) {
      boolean b = ((BooleanProperty) property).getBooleanValue();
      ResourceBundle rb = ComponentViewerPlugin.getInstance().getResources();
      return rb.getString(b ?
                          "ComponentViewTableModel.TRUE" :
                            "ComponentViewTableModel.FALSE");
    } else if (property instanceof DateProperty) {
      return ((DateProperty) property).getStringValue();
    } else if (value instanceof IComponent) {
      return ((IComponent) value).getDisplayName();
    } else if (value instanceof byte[]) {
      byte[] bytes = (byte[]) value;
      // Whole kilobytes, rounded down: 1500 bytes gives "1 KB", anything under 1024 bytes gives "0
      // KB".
      return (bytes.length / 1024) + " KB";
    } else if (value instanceof Object[]) {
      Object[] values = (Object[]) value;
      // An empty array shows as an empty string rather than "[]"; otherwise the result looks like
      // "[a, b]".
      if (values.length == 0) {
        return "";
      } else {
        return Arrays.asList(values).toString();
      }
    } else {
      // Anything else, including null, is returned unchanged.
      return value;
    }
  }

  /**
   * Gets the format for double property based on the quantity type of the property.
   *
   * @param property The DoubleProperty being formatted.
   * @return The Format to use
   */
  private static Format getFormatForQuantity(DoubleProperty property) {
    // Any quantity type other than 1 to 5 uses the plain decimal format.
    switch (property.getQuantityType()) {
      case 1:
        return UnitSettingPlugin.getInstance().getLengthFormat();
      case 2:
        return UnitSettingPlugin.getInstance().getAreaFormat();
      case 3:
        return UnitSettingPlugin.getInstance().getVolumeFormat();
      case 4:
        return UnitSettingPlugin.getInstance().getPercentFormat();
      case 5:
        return UnitSettingPlugin.getInstance().getAngleFormat();
      default:
        return UnitSettingPlugin.getInstance().getDecimalFormat();
    }
  }
}
