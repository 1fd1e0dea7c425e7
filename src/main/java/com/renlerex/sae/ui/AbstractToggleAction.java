package com.renlerex.sae.ui;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Toggle action whose tooltip, small icon and optional name follow the selected state of its
 * button model. Subclasses react in buttonSelectedStateChanged.
 */
@ExtensionInterface
public abstract class AbstractToggleAction extends AbstractSafAction implements ItemListener
{
    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(AbstractToggleAction.class);

    /**
     * Key suffixes appended to the resource name with a dot. For example, resource name "foo"
     * gives the key "foo.SHORT_DESCRIPTION_DISABLED".
     */
    public static final String ICON_DISABLED = "ICON_DISABLED";
    public static final String SMALL_ICON_DISABLED = "SMALL_ICON_DISABLED";
    public static final String SHORT_DESCRIPTION_DISABLED = "SHORT_DESCRIPTION_DISABLED";
    public static final String SHORT_NAME_DISABLED = "SHORT_NAME_DISABLED";

    private final ButtonModel buttonModel;

    protected Icon enableIcon;
    protected Icon disableIcon;
    protected final String enableTooltip;
    protected final String disableTooltip;

    protected String disabledName;
    protected String enabledName;

    /**
     * Constructor
     *
     * @param buttonModel   The button model used to keep the data.
     * @param enableIcon    The icon used when enabled.
     * @param disableIcon   The icon used when disabled.
     * @param enableTooltip The tool tip used when enabled.
     * @param disableTooltip    The tool tip used when disabled.
     * @param style         The action style
     */
    public AbstractToggleAction(ButtonModel buttonModel, Icon enableIcon, Icon disableIcon,
                                String enableTooltip, String disableTooltip, int style)
    {
        // No resource lookup here. Icons and tooltips come from the arguments instead.
        super(null, null, null, style);

        this.buttonModel = buttonModel;
        // Registered before the initial display update, so every later selection change on this
        // model refreshes the icons and tooltips.
        this.buttonModel.addItemListener(this);

        this.enableIcon = enableIcon;
        this.disableIcon = disableIcon;

        this.enableTooltip = enableTooltip;
        this.disableTooltip = disableTooltip;

        // Set the icons and tooltips
        this.setIconsAndTooltips(this.isSelected());
    }

    /** Constructor. Loads icons and short descriptions using keys from properties file */
    public AbstractToggleAction(String resName, ResourceBundle resBundle, int style)
    {
        super(resName, resBundle, style);

        // Create the model to keep data
        this.buttonModel = new JToggleButton.ToggleButtonModel();
        this.buttonModel.addItemListener(this);

        // The superclass constructor has already stored SHORT_DESCRIPTION from the bundle. The
        // enabled tooltip is read back from it.
        this.enableTooltip = (String)(this.getValue(Action.SHORT_DESCRIPTION));
        String disableTooltip = tryGetString(resBundle, resName + "." + SHORT_DESCRIPTION_DISABLED);
        String disabledName = tryGetString(resBundle, resName + "." + SHORT_NAME_DISABLED);

        // Missing "disabled" texts fall back to the enabled ones, so both states show the same
        // text.
        this.disableTooltip = disableTooltip != null ? disableTooltip : enableTooltip;

        // When no SHORT_NAME key exists, enabledName stays null and setIconsAndTooltips never
        // changes Action.NAME.
        this.enabledName = tryGetString(resBundle, resName + ".SHORT_NAME");
        this.disabledName = disabledName != null ? disabledName : enabledName;

        // This constructor always loads the small icons.
        loadIcons(resName, resBundle, false);
    }

    /** Constructor. Loads icons and short descriptions using keys from properties file */
    public AbstractToggleAction(String resName, ResourceBundle resBundle, boolean largeIcon)
    {
        // Style is fixed to 0 here. The flag only chooses between large and small icons.
        super(resName, resBundle, 0);

        // Create the model to keep data
        this.buttonModel = new JToggleButton.ToggleButtonModel();
        this.buttonModel.addItemListener(this);

        this.enableTooltip = (String)(this.getValue(Action.SHORT_DESCRIPTION));
        String disableTooltip = tryGetString(resBundle, resName + "." + SHORT_DESCRIPTION_DISABLED);
        String disabledName = tryGetString(resBundle, resName + "." + SHORT_NAME_DISABLED);

        this.disableTooltip = disableTooltip != null ? disableTooltip : enableTooltip;

        this.enabledName = tryGetString(resBundle, resName + ".SHORT_NAME");
        this.disabledName = disabledName != null ? disabledName : enabledName;

        loadIcons(resName, resBundle, largeIcon);
    }

    /**
     * Constructor.
     *
     * @param buttonModel   The button model used to keep the data.
     * @param enableIcon    The icon used when enabled.
     * @param disableIcon   The icon used when disabled.
     * @param enableTooltip The tool tip used when enabled.
     * @param disableTooltip    The tool tip used when disabled.
     */
    public AbstractToggleAction(ButtonModel buttonModel, Icon enableIcon, Icon disableIcon,
                                String enableTooltip, String disableTooltip)
    {
        this(buttonModel, enableIcon, disableIcon, enableTooltip, disableTooltip, 0);
    }

    /**
     * Constructor. The button model is created as a new {@link JToggleButton.ToggleButtonModel}
     *
     * @param enableIcon    The icon used when enabled
     * @param disableIcon   THe icon used when disabled
     * @param enableTooltip The tool tip text used when enabled
     * @param disableTooltip    The tool tip text used when disabled
     */
    public AbstractToggleAction(Icon enableIcon, Icon disableIcon,
                                String enableTooltip, String disableTooltip)
    {
        this(new JToggleButton.ToggleButtonModel(), enableIcon, disableIcon, enableTooltip,
            disableTooltip, 0);
    }

    /**
     * Constructor. A given icon is used for both enabled and disabled state.
     *
     * @param buttonModel   The button model used to keep the data.
     * @param icon          The icon used on the button.
     * @param enableTooltip The tool tip used when enabled.
     * @param disableTooltip    The tool tip used when disabled.
     */
    public AbstractToggleAction(ButtonModel buttonModel, Icon icon, String enableTooltip,
                                String disableTooltip)
    {
        this(buttonModel, icon, icon, enableTooltip, disableTooltip, 0);
    }

    /**
     * Constructor. A given icon is used for both enabled and disabled state.
     * The button model is created as a new {@link JToggleButton.ToggleButtonModel}
     *
     * @param icon          The icon used on the button.
     * @param enableTooltip The tool tip used when enabled.
     * @param disableTooltip    The tool tip used when disabled.
     */
    public AbstractToggleAction(Icon icon, String enableTooltip, String disableTooltip)
    {
        this(new JToggleButton.ToggleButtonModel(), icon, icon, enableTooltip, disableTooltip, 0);
    }

    /**
     * Constructor. A given icon is used for both enabled and disabled state, style can be
     * given  The button model is created as a new {@link JToggleButton.ToggleButtonModel}
     *
     * @param icon          The icon used on the button.
     * @param enableTooltip The tool tip used when enabled.
     * @param disableTooltip    The tool tip used when disabled.
     * @param style         The action style
     */
    public AbstractToggleAction(Icon icon, String enableTooltip, String disableTooltip, int style)
    {
        this(new JToggleButton.ToggleButtonModel(), icon, icon, enableTooltip, disableTooltip,
            style);
    }

    /**
     * Constructor. A given icon is used for both enabled and disabled state. The button model is
     * created as a new {@link JToggleButton.ToggleButtonModel}
     *
     * @param icon          The icon used on the button.
     * @param tooltip       The tool tip used by the action
     */
    public AbstractToggleAction(Icon icon, String tooltip)
    {
        this(new JToggleButton.ToggleButtonModel(), icon, icon, tooltip, tooltip, 0);
    }

    /** Loads icons from props file */
    @SuppressFBWarnings(value="UI_INHERITANCE_UNSAFE_GETRESOURCE",
        justification="SpotBugs warns on using getClass().getResource(...), when a class can be extended. Since this is the way how we "
            + "actually load the resources in subclasses, this warning can be ignored safely.")
    private void loadIcons(String resName, ResourceBundle resBundle, boolean largeIcon)
    {
        // The enabled icon is whichever icon the superclass loaded for the chosen size.
        this.enableIcon = largeIcon ? getLargeIcon() : getSmallIcon();

        ImageIcon disableIcon = null;
        // The disabled icon key must match the size chosen for the enabled icon.
        String iconKey = (largeIcon ? ICON_DISABLED : SMALL_ICON_DISABLED); 
        String iconName = tryGetString(resBundle, resName + "." + iconKey);
        if(iconName != null)
        {
            // The name is resolved by getClass(), so a relative name is looked up next to the
            // concrete subclass, not this class.
            URL iconURL = getClass().getResource(iconName);
            if(iconURL != null)
            {
                // Failures while building the image, including Errors, are only logged. The
                // enabled icon is then used for both states.
                try
                {
                    disableIcon = new ImageIcon(iconURL);
                }
                catch (Exception e)
                {
                    log.error("Error setting the icon", e);

                }
                catch (Error e)
                {
                    log.error("Error setting the icon", e);
                }
            }
        }

        // Without a loadable disabled icon, both states show the same icon.
        this.disableIcon = disableIcon != null ? disableIcon : this.enableIcon;

        // Set the icons and tooltips
        this.setIconsAndTooltips(this.isSelected());
    }

    /**
     * Toggling is handled through item events of the button model, not through this action
     * callback.
     */
    @Override
    public void performAction(ActionEvent ae)
    {
        // at the moment do nothing
    }

    /**
     * Set the selected state of the action.
     * @param b the new <em>selected</em> state of the action
     */
    public void setSelected(boolean b)
    {
        // The button model fires an item event only when the state really changes, and that event
        // refreshes the display.
        this.buttonModel.setSelected(b);
    }

    /**
     * Returns the <em>selected</em> state of the action (pressed or not
     * pressed). The state does not change by changing the {@link Action
     * enabled}  state of the action. Therefore, <em>selected</em> is different
     * from {@link Action#isEnabled()} - it only describes the {@link
     * JToggleButton}-ish state of the action.
     *
     * @return The <em>selected</em> state for the action.
     */
    public boolean isSelected()
    {
        return this.buttonModel.isSelected();
    }

    /**
     * Sets icons and tooltips according to the selection
     *
     * @param isSelected    The selection state
     */
    protected void setIconsAndTooltips(boolean isSelected)
    {
        // Selected shows the "enable" variants, and unselected shows the "disable" variants.
        putValue(Action.SHORT_DESCRIPTION, isSelected ? this.enableTooltip : this.disableTooltip);
        putValue(Action.SMALL_ICON, isSelected ? this.enableIcon : this.disableIcon);

        // A null enabled name means the action name is never switched between states.
        if (this.enabledName != null)
        {
            putValue(Action.NAME, isSelected ? this.enabledName : this.disabledName);
        }
    }

    /**
     * Resets the action icons and tooltips
     *
     * @param e The item event
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // The state is read from the model rather than from the event, so both always agree.
        boolean isSelected = isSelected();
        // Update the icons and tooltips and notify subclasses
        setIconsAndTooltips(isSelected);
        // Subclasses are notified after the tooltip, icon and name already show the new state.
        buttonSelectedStateChanged(isSelected);
    }

    /**
     * Informs of the button selection state changes
     *
     * @param isSelected    The selection state
     */
    public abstract void buttonSelectedStateChanged(boolean isSelected);

    /**
     * Returns the button model
     *
     * @return The button model
     */
    public ButtonModel getButtonModel()
    {
        return this.buttonModel;
    }

    /**
     * Returns the enabled icon
     *
     * @return The enabled icon
     */
    public Icon getEnableIcon()
    {
        return this.enableIcon;
    }

    /**
     * Returns the disabled icon
     *
     * @return The disabled icon
     */
    public Icon getDisableIcon()
    {
        return this.disableIcon;
    }
}
