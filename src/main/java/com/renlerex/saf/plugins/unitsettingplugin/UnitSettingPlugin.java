/*
 * Holds the user's unit, precision and date/time choices as persisted settings and hands out
 * formats that follow them. The constructor registers the setting groups, loads the stored values,
 * subscribes to changes and builds the shared length, area, volume and angle formats from the
 * loaded values. valueCommited then saves each committed setting and pushes it into the matching
 * format. Decimal, percent and angle formats are also created per thread and kept in maps that the
 * getters and the change handler only touch while holding the lock on this. The static getValue
 * uses the shared formats to round entity property values by quantity type.
 */
package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.settings.EnumSetting;
import com.renlerex.saf.core.settings.PreferencesSettings;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.SettingChangeListener;
import com.renlerex.saf.core.settings.SettingGroup;
import com.renlerex.saf.core.settings.Settings;
import com.renlerex.saf.core.settings.ui.SettingsPanel;
import com.renlerex.saf.core.settings.ui.ShowSettingsAction;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.unitsettingplugin.ui.LengthUnitSettingPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;

/**
 * The plugin for setting different units and providing unit Format-classes
 * for formatting and parsing with different units.
 */
@ExtensionInterface
public final class UnitSettingPlugin extends DefaultPlugIn implements SettingChangeListener
{
    /**
     * Created lazily by getInstance; the private constructor means no other instance exists.
     */
    private static UnitSettingPlugin the_Instance = null;

    /**
     * Returns the instance of the singleton
     */
    public static UnitSettingPlugin getInstance()
    {
        // The first call runs the constructor, which reads preferences and builds every format.
        if(the_Instance == null) {
            the_Instance = new UnitSettingPlugin();
        }
        return the_Instance;
    }

    /**
     * Imperial defaults apply only when the default locale's country matches the US one and its
     * language is not "fi". They select fractional feet and inches, square feet and cubic feet as
     * defaults. Otherwise metric units are the defaults.
     */
    private final boolean useImperialDefaults = StringUtils.equals(Locale.getDefault().getCountry(), Locale.US.getCountry()) &&
        !StringUtils.equals(Locale.getDefault().getLanguage(), "fi");

    /**
     * Backs every setting below with preferences stored under this class, through the groups
     * registered in the constructor.
     */
    private final Settings settings = new PreferencesSettings(UnitSettingPlugin.class);

    /**
     * Each EnumSetting takes a preference key, its allowed values and a default; settings.load()
     * in the constructor may replace the default with a stored value.
     */
    private final EnumSetting lengthUnitSetting = new EnumSetting("length-unit",
        LengthUnitType.getLengthUnits(), (useImperialDefaults ?
            LengthUnitType.FEET_AND_FRACTIONAL_INCHES : LengthUnitType.METER_OR_MILLIMETER));

    private final EnumSetting areaUnitSetting = new EnumSetting("area-unit",
        AreaUnitType.getAreaUnits(), (useImperialDefaults ?
            AreaUnitType.SQUARE_FEET : AreaUnitType.SQUARE_METER));

    private final EnumSetting volumeUnitSetting = new EnumSetting("volume-unit",
        VolumeUnitType.getVolumeUnits(), (useImperialDefaults ?
            VolumeUnitType.CUBIC_FEET : VolumeUnitType.CUBIC_METER_OR_LITER));

    /**
     * Decimal and fraction settings hold only precision; the format objects apply them.
     */
    private final EnumSetting lengthDecimalSetting = new EnumSetting("length-unit-decimals",
        DecimalType.DECIMALS, DecimalType.DECIMAL_2);

    private final EnumSetting lengthFractionSetting = new EnumSetting("length-unit-fractions",
        FractionType.FRACTIONS, FractionType.FRACTION_16);

    private final EnumSetting areaDecimalSetting = new EnumSetting("area-unit-decimals",
        DecimalType.DECIMALS, DecimalType.DECIMAL_2);

    private final EnumSetting volumeDecimalSetting = new EnumSetting("volume-unit-decimals",
        DecimalType.DECIMALS, DecimalType.DECIMAL_2);

    private final EnumSetting percentDecimalSetting = new EnumSetting("percent-decimals",
        DecimalType.DECIMALS, DecimalType.DECIMAL_0);

    private final EnumSetting angleDecimalSetting = new EnumSetting("angle-decimals",
        DecimalType.DECIMALS, DecimalType.DECIMAL_0);

    /**
     * Date and time choices feed no format object; getDateOnlyFormat and getTimeOnlyFormat read
     * them on every call.
     */
    private final EnumSetting dateFormatSetting = new EnumSetting("date-formats",
        DateFormatTypes.formats, DateFormatTypes.defaultFormat);

    private final EnumSetting timeFormatSetting = new EnumSetting("time-formats",
        TimeFormatPreset.presets, TimeFormatPreset.defaultPreset);


    /**
     * The groups decide how the settings are registered with settings, and the same group objects
     * are handed to the panels in createSettingsAction, so those panels edit these very settings.
     */
    private final SettingGroup lengthGroup = new SettingGroup("Length",
        lengthUnitSetting, lengthDecimalSetting, lengthFractionSetting);

    private final SettingGroup areaGroup = new SettingGroup("Area",
        areaUnitSetting, areaDecimalSetting);

    private final SettingGroup volumeGroup = new SettingGroup("Volume",
        volumeUnitSetting, volumeDecimalSetting);

    private final SettingGroup percentGroup = new SettingGroup("Percent",
        percentDecimalSetting);

    private final SettingGroup angleGroup = new SettingGroup("Angle",
        angleDecimalSetting);

    private final SettingGroup dateTimeGroup = new SettingGroup("DateTime",
        dateFormatSetting, timeFormatSetting);


    /**
     * These shared instances are final and are changed in place by valueCommited, so a caller
     * holding one sees later unit or precision changes without fetching it again.
     */
    private final LengthFormat lengthFormat;
    private final AreaFormat areaFormat;
    private final VolumeFormat volumeFormat;
    private final AngleFormat angleFormat;
    /**
     * This fixed instance is not tied to the date or time settings.
     */
    private final DateTimeFormat dateFormat = new DateTimeFormat();

    /**
     * Maps each thread to its own instance, created on that thread's first request. Entries of
     * finished threads are dropped only when some thread adds a new entry. Every access holds the
     * lock on this.
     */
    private final HashMap<Thread, DecimalFormat> decimalFormats =
        new HashMap<Thread, DecimalFormat>();
    private final HashMap<Thread, PercentFormat> percentFormats =
        new HashMap<Thread, PercentFormat>();
    private final HashMap<Thread, AngleFormat> angleFormats =
        new HashMap<Thread, AngleFormat>();

    /**
     * Built once by createSettingsAction and reused after that.
     */
    private ShowSettingsAction settingsAction = null;

    /**
     * Constructor for the UnitSettingPlugin object
     */
    private UnitSettingPlugin()
    {
        // load settings from preferences
        settings.addSettingGroup(lengthGroup, areaGroup, volumeGroup, percentGroup, angleGroup,
            dateTimeGroup);

        // Loading must come after the groups are registered, so that the stored values reach these
        // settings. It must also come before the formats below are built, because they read the
        // loaded values.
        settings.load();

        // From here on, each committed change arrives in valueCommited.
        settings.addSettingChangeListener(this);

        // initialise UnitFormats
        lengthFormat = new LengthFormat((LengthUnitType)lengthUnitSetting.getValue(), true,
            (DecimalType)lengthDecimalSetting.getValue(),
            (FractionType)lengthFractionSetting.getValue());

        // Area and volume get FRACTION_NONE, and no setting ever changes their fraction type.
        areaFormat = new AreaFormat((AreaUnitType)areaUnitSetting.getValue(), true,
            (DecimalType)areaDecimalSetting.getValue(), FractionType.FRACTION_NONE);

        volumeFormat = new VolumeFormat((VolumeUnitType)volumeUnitSetting.getValue(), true,
            (DecimalType)volumeDecimalSetting.getValue(), FractionType.FRACTION_NONE);

        angleFormat = new AngleFormat((DecimalType)angleDecimalSetting.getValue());

        // Parse a sample value once at start-up
        try {
            // A failure here is only printed, and construction carries on.
            lengthFormat.parse("0 m");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void valueCommited(Setting setting)
    {
        // The setting is saved first. Settings that match no branch below, such as the date and
        // time formats, are only saved, since their getters read the value on each call.
        settings.save(setting);

        // Branches compare by identity with the fields, so only these exact setting objects are
        // recognised.
        if(setting == lengthUnitSetting) {
            // change length unit
            lengthFormat.setUnitType((LengthUnitType)lengthUnitSetting.getValue());
        } else if(setting == lengthDecimalSetting) {
            // change length decimals
            lengthFormat.setDecimalType((DecimalType)lengthDecimalSetting.getValue());
        } else if(setting == lengthFractionSetting) {
            // change length fractions
            lengthFormat.setFractionType((FractionType)lengthFractionSetting.getValue());
        } else if(setting == areaUnitSetting) {
            // change area unit
            areaFormat.setUnitType((AreaUnitType)areaUnitSetting.getValue());
        } else if(setting == areaDecimalSetting) {
            // change area decimals
            areaFormat.setDecimalType((DecimalType)areaDecimalSetting.getValue());
        } else if(setting == volumeUnitSetting) {
            // change volume unit
            volumeFormat.setUnitType((VolumeUnitType)volumeUnitSetting.getValue());
        } else if(setting == volumeDecimalSetting) {
            // change volume decimals
            volumeFormat.setDecimalType((DecimalType)volumeDecimalSetting.getValue());
        } else if(setting == percentDecimalSetting) {
            // change percent decimals
            DecimalType percentDecimals = (DecimalType)percentDecimalSetting.getValue();

            // Percent has no shared format, so only the per-thread instances are updated. This
            // runs under the same lock that getPercentFormat holds while adding entries, so no
            // entry is missed or changed mid-iteration.
            synchronized(this) {
                for(Iterator<PercentFormat> i = percentFormats.values().iterator(); i.hasNext();) {
                    i.next().setDecimals(percentDecimals);
                }
            }
        } else if(setting == angleDecimalSetting) {
            // change angle decimals
            DecimalType angleDecimals = (DecimalType)angleDecimalSetting.getValue();

            // The shared angleFormat field is updated here as well as every per-thread instance in
            // angleFormats.
            angleFormat.setDecimals(angleDecimals);

            synchronized(this) {
                for(Iterator<AngleFormat> i = angleFormats.values().iterator(); i.hasNext();) {
                    i.next().setDecimals(angleDecimals);
                }
            }
        }
    }


    @Override
    public void valueReseted(Setting setting)
    {
        // nothing
    }


    @Override
    public void valueEdited(Setting setting)
    {
        // nothing
    }


    @Override
    public void exit()
    {
        // nothing
    }


    @Override
    public boolean hasSettingsPanels()
    {
        return true;
    }


    @Override
    public ShowSettingsAction[] getShowSettingsActions()
    {
        // Each call returns a new array holding the one cached action.
        return new ShowSettingsAction[] {createSettingsAction()};
    }


    private ShowSettingsAction createSettingsAction()
    {
        // The action and its anonymous subclass are built on the first request only.
        if(settingsAction == null) {
            final ResourceBundle res = getResources();
            settingsAction = new ShowSettingsAction(this, "ShowSettingsAction.Units", res, 0, null) {
                private static final long serialVersionUID = 1L;

                @Override
                public PluginSettingsPanel[] getSettingsPanels()
                {
                    // Panels are built anew each time the dialog asks for them. Because they are
                    // built on the live groups, edits reach these settings and, once committed,
                    // valueCommited. The length group gets its own panel class, and the others get
                    // the generic SettingsPanel. Labels come from res under keys starting with
                    // "Settings.".
                    final String prefix = "Settings.";
                    return new PluginSettingsPanel[] {
                        new LengthUnitSettingPanel(lengthGroup, res, prefix),
                        new SettingsPanel(areaGroup, res, prefix),
                        new SettingsPanel(volumeGroup, res, prefix),
                        new SettingsPanel(percentGroup, res, prefix),
                        new SettingsPanel(angleGroup, res, prefix),
                        new SettingsPanel(dateTimeGroup, res, prefix)
                    };
                }
            };

            settingsAction.setUseTabbedPaneInDialog(false);
        }
        return settingsAction;
    }


    @Override
    public ResourceBundle initResources(Locale locale)
    {
        // Unit names in UnitType.getName are looked up in this bundle by their reference names.
        return ResourceBundle.getBundle(
            "com.renlerex.saf.plugins.unitsettingplugin.res.UnitSettingPlugin", locale);
    }


    @Override
    public void update(PluginStateChangedEvent evt)
    {
        // nothing to do
    }


    @Override
    public Icon getIcon()
    {
        return Icons.getIcon("/icons/file/units_16x16.png");
    }


    /**
     * @return Returns the dateOnlyFormat.
     */
    public DateFormat getDateOnlyFormat()
    {
        // Reads the current setting each time, so a changed choice takes effect on the next call.
        return ((DateFormatTypes)dateFormatSetting.getValue()).getDateFormat();
    }


    /**
     * @return Returns the time Format
     */
    public DateFormat getTimeOnlyFormat()
    {
        return ((TimeFormatPreset)timeFormatSetting.getValue()).getDateFormat();
    }


    /**
     * @return Returns the dateFormat.
     */
    public DateFormat getDateFormat()
    {
        // Always the same DateTimeFormat instance, unaffected by the date and time settings.
        return dateFormat;
    }


    /**
     * @return Returns the lengthFormat.
     */
    public LengthFormat getLengthFormat()
    {
        return lengthFormat;
    }


    /**
     * @return Returns the areaFormat.
     */
    public AreaFormat getAreaFormat()
    {
        return areaFormat;
    }


    /**
     * @return Returns the volumeFormat.
     */
    public VolumeFormat getVolumeFormat()
    {
        return volumeFormat;
    }


    /**
     * @return Returns the decimalFormat.
     */
    public synchronized DecimalFormat getDecimalFormat()
    {
        // Look-up and creation happen under the method's lock, so no two threads ever share an
        // instance, and each thread reuses its own on later calls.
        DecimalFormat decimalFormat = decimalFormats.get(Thread.currentThread());

        if(decimalFormat == null) {
            decimalFormat = new DecimalFormat() {
                private static final long serialVersionUID = 1L;

                @Override
                public Number parse(String text, ParsePosition parsePosition)
                {
                    Number parsedNumber = super.parse(text, parsePosition);

                    // Return a Double instead of a Long
                    if(parsedNumber instanceof Long) {
                        // DecimalFormat.parse returns a Long for whole-number text, so "12" would
                        // give 12L; widening it here returns 12.0, making whole numbers come back
                        // as Double like fractional ones.
                        parsedNumber = new Double(parsedNumber.doubleValue());
                    }

                    return parsedNumber;
                }
            };

            // Stale entries are pruned only here, when a thread adds its first entry.
            removeDeadThreads(decimalFormats);
            decimalFormats.put(Thread.currentThread(), decimalFormat);
        }

        return decimalFormat;
    }


    /**
     * @return Returns the PercentageFormat.
     */
    public synchronized PercentFormat getPercentFormat()
    {
        PercentFormat percentFormat = percentFormats.get(Thread.currentThread());

        if(percentFormat == null) {
            // A new instance takes the current percent decimals, and later changes reach it
            // through valueCommited.
            percentFormat = new PercentFormat((DecimalType)percentDecimalSetting.getValue());

            removeDeadThreads(percentFormats);
            percentFormats.put(Thread.currentThread(), percentFormat);
        }

        return percentFormat;
    }


    /**
     * @return Returns the AngleFormat.
     */
    public synchronized AngleFormat getAngleFormat()
    {
        // The local name hides the shared angleFormat field, so each thread gets its own instance
        // and never the shared one.
        AngleFormat angleFormat = angleFormats.get(Thread.currentThread());

        if(angleFormat == null) {
            angleFormat = new AngleFormat((DecimalType)angleDecimalSetting.getValue());

            removeDeadThreads(angleFormats);
            angleFormats.put(Thread.currentThread(), angleFormat);
        }

        return angleFormat;
    }


    /**
     * Drops the entries of threads that have finished. Called with the lock on this held.
     */
    private static void removeDeadThreads(HashMap<Thread, ?> formats)
    {
        // Removing through the iterator lets entries be deleted during iteration without a
        // ConcurrentModificationException.
        for(Iterator<Thread> i = formats.keySet().iterator(); i.hasNext();) {
            if(!i.next().isAlive()) {
                i.remove();
            }
        }
    }


    /**
     * Static utility method to get a property value from an entity. If the value is a number, it
     * is rounded to the precision defined by the UnitFormat of this plugin, based on the quantity
     * type of the property.
     * @param propRef The property
     * @param entity The entity
     * @return Object The value
     */
    public static Object getValue(PropertyReference propRef, Entity entity)
    {
        UnitFormat roundingFormat = null;
        UnitSettingPlugin unitPlugin = UnitSettingPlugin.getInstance();
        // The quantity type is compared with the format classes themselves. Any other type,
        // including PercentFormat or AngleFormat, leaves roundingFormat null, and the value is
        // returned unrounded.
        Class quantityType = propRef.getQuantityType();

        if(quantityType == AreaFormat.class) {
            roundingFormat = unitPlugin.getAreaFormat();
        } else if(quantityType == LengthFormat.class) {
            roundingFormat = unitPlugin.getLengthFormat();
        } else if(quantityType == VolumeFormat.class) {
            roundingFormat = unitPlugin.getVolumeFormat();
        }

        // Get the value
        Object value = propRef.getValue(entity);

        // If the value is a number, round it to the precision defined by the format
        if(roundingFormat != null) {
            // Text is converted only when a rounding format applies: "2.5" becomes 2.5 and is then
            // rounded, while "abc" stays a String and is returned as is.
            if(value instanceof String) {
                try {
                    value = Double.valueOf(value.toString());
                } catch(Exception e) {
                    // Parse error -> leave the value as is
                }
            }

            // Any Number works, because it is read through doubleValue, so an Integer 3 is rounded
            // as 3.0. Values that are neither a number nor numeric text pass through unchanged.
            if(value instanceof Number) {
                double internalNumberValue = ((Number)value).doubleValue();
                value = roundingFormat.getRoundedInternalValue(internalNumberValue);
            }
        }

        return value;
    }

}
