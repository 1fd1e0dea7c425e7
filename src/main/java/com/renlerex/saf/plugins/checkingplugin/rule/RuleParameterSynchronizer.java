package com.renlerex.saf.plugins.checkingplugin.rule;

import com.renlerex.sae.greenox.AreaMeasureParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.RatioParameter;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.VolumeMeasureParameter;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.smc.api.rule.BooleanParameter;
import com.renlerex.smc.api.rule.ClassificationParameter;
import com.renlerex.smc.api.rule.DoubleParameter;
import com.renlerex.smc.api.rule.EnumerationParameter;
import com.renlerex.smc.api.rule.FilterParameter;
import com.renlerex.smc.api.rule.IntParameter;
import com.renlerex.smc.api.rule.PropertyReferenceParameter;
import com.renlerex.smc.api.rule.RuleParameter;
import com.renlerex.smc.api.rule.StringParameter;
import com.renlerex.smc.api.rule.TableParameter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for synchronizing the rule parameters between the RuleInterface and
 * RuleSerializedState objects.
 */
@ExtensionInterface
final class RuleParameterSynchronizer {

    private static final Logger logger = LoggerFactory.getLogger(RuleParameterSynchronizer.class);
    private final RuleSerializedState state;

    /**
     * Constructor of RuleParameterSynchronizer.
     *
     * @param state The RuleSerializedState to synchronize to.
     */
    RuleParameterSynchronizer(RuleSerializedState state) {
        // All removals and creations act on this one state object.
        this.state = state;
    }

    /**
     * Synchronizes the rule parameters to the state object.
     * @param parameters The list of RuleParameters
     */
    void syncParameters(List<RuleParameter<?>> parameters) {
        // A null list changes nothing, and no parameters are removed.
        if (parameters != null) {
            // Stale entries are removed before any parameter is created, so only ids still in the
            // list survive.
            removeStaleParameters(parameters);
            for (RuleParameter<?> parameter : parameters) {
                syncParameter(parameter);
            }
        }
    }

    /**
     * Removes all the stale rule parameters from the serialized state object, that were deleted
     * from the rule.
     *
     * @param parameters The list of RuleParameters
     */
    private void removeStaleParameters(List<RuleParameter<?>> parameters) {
        // For example, if the rule lists "a" and "b" and the state holds "a", "b" and "c", only
        // "c" is removed.
        final Set<String> parameterIds = parameters.stream()
                .map(parameter -> parameter.getId())
                .collect(Collectors.toSet());

        //Removing already loaded entries that are no longer in rule
        for (ConstraintParameter controlParameter : state.getControlParameters()) {
            // Matching uses getNameID on the state side and getId on the rule side.
            if (!parameterIds.contains(controlParameter.getNameID())) {
                this.state.removeControlParameter(controlParameter);
            }
        }
    }

    /**
     * Synchronizes the given RuleParameter to the RuleSerializedState object.
     *
     * @param parameter The parameter to sync.
     */
    @SuppressWarnings("unchecked")
    private void syncParameter(RuleParameter<?> parameter) {
        // Null parameters and null, empty or whitespace-only ids are skipped. These ids still took
        // part in the stale check above.
        if (parameter == null || parameter.getId() == null || parameter.getId().trim().isEmpty()) {
            return; //ID is mandatory
        }
        final String id = parameter.getId();

        // The checks are tried in order, and only the first matching type is synced.
        if (parameter instanceof BooleanParameter) {
            this.getOrCreateBooleanParameter(id);
        } else if (parameter instanceof StringParameter) {
            this.getOrCreateStringParameter(id);
        } else if (parameter instanceof IntParameter) {
            this.getOrCreateIntegerParameter(id);
        } else if (parameter instanceof FilterParameter) {
            this.getOrCreateFilterParameter(id);
        } else if (parameter instanceof ClassificationParameter) {
            getOrCreateClassificationParameter(id);
        } else if (parameter instanceof PropertyReferenceParameter) {
            this.getOrCreatePropertyParameter(id);
        } else if (parameter instanceof TableParameter) {
            final List<String> columnIDs = ((TableParameter) parameter).getColumnIDs();
            // A table with no columns is skipped entirely. An existing parameter with that id is
            // then neither retyped nor removed.
            if (!columnIDs.isEmpty()) {
                this.getOrCreateTableParameter(id, columnIDs);
            }
        } else if (parameter instanceof EnumerationParameter) {
            final List<String> options = ((EnumerationParameter) parameter).getOptions();
            // With null or empty options nothing is created, and an existing parameter under this
            // id stays untouched.
            if (options != null && !options.isEmpty()) {
                this.getOrCreateEnumerationParameter(id, options);
            }
        } else if (parameter instanceof DoubleParameter) {
            final DoubleParameter doubleParameter = (DoubleParameter) parameter;
            final PropertyType propType = doubleParameter.getPropertyType();
            // With no property type nothing is created or removed for this id.
            if (propType != null) {
                this.getOrCreateParameter(id, propType);
            }
        } else if (parameter != null) {
            // Unsupported types are only logged. An existing state parameter with this id is left
            // as it is.
            logger.warn("Unsupported rule parameter: {}", parameter.getClass().getSimpleName());
        }
    }

    /**
     * Gets the typed parameter if it exists.
     *
     * @param id The identifier of the control parameter.
     * @param clazz The class type of the control parameter.
     * @return The parameter, if it exists, otherwise null
     */
    <T extends ConstraintParameter> T getTypedControlParameter(String id,
        Class<T> clazz) {
        ConstraintParameter existingParam = state.getControlParameter(id);
        T typedExistingParam = null;
        if (existingParam != null) {
            // The match is on the exact class, so a subclass instance counts as the wrong type and
            // is removed.
            if (clazz == existingParam.getClass()) {
                typedExistingParam = clazz.cast(existingParam);
            } else {
                // Removed before the caller decides whether to create a replacement. If the caller
                // then creates nothing, the id is left empty.
                state.removeControlParameter(existingParam);
            }
        }
        // Null means either that no parameter had this id or that one of another class was just
        // removed.
        return typedExistingParam;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @param type The property type
     * @return The parameter with matching id and type
     */
    ConstraintParameter getOrCreateParameter(String id, PropertyType type) {
        ConstraintParameter parameter = null;
        // Double maps to RealParameter and Percentage maps to RatioParameter. Area, Length and
        // Volume map to their measure parameters.
        switch (type) {
            case Double:
                parameter = getOrCreateRealParameter(id);
                break;
            case Area:
                parameter = getOrCreateAreaParameter(id);
                break;
            case Length:
                parameter = getOrCreateLengthParameter(id);
                break;
            case Volume:
                parameter = getOrCreateVolumeParameter(id);
                break;
            case Percentage:
                parameter = getOrCreateRatioParameter(id);
                break;
            default:
                // For an unmapped type the state is not touched and null is returned.
                logger.warn("Unsupported parameter type: {}", type.name());
        }
        return parameter;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given
     * options.
     *
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @param options the list of options
     * @return The parameter with matching id and type
     */
    com.renlerex.sae.greenox.EnumerationParameter getOrCreateEnumerationParameter(String id, List<String> options) {
        com.renlerex.sae.greenox.EnumerationParameter param = getTypedControlParameter(id,
            com.renlerex.sae.greenox.EnumerationParameter.class);
        // With null or empty options, the result is the existing parameter if its type matched,
        // otherwise null. A mismatched one has already been removed.
        if (param == null && options != null && !options.isEmpty()) {
            // Options are passed as an Object array, through a constructor without the
            // derivedEnabled flag used by RuleLogic.
            param = new com.renlerex.sae.greenox.EnumerationParameter(this.state, id, options.toArray());
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @return The parameter with matching id and type
     */
    VolumeMeasureParameter getOrCreateVolumeParameter(String id) {
        VolumeMeasureParameter param = getTypedControlParameter(id, VolumeMeasureParameter.class);
        // An existing VolumeMeasureParameter is returned with its current values, and only a
        // missing one is created. The getOrCreate methods below follow the same pattern.
        if (param == null) {
            param = new VolumeMeasureParameter(this.state, id);
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @param columns The columns of the table paramater.
     * @return The parameter with matching id and type
     */
    com.renlerex.sae.greenox.TableParameter getOrCreateTableParameter(String id, List<String> columns) {
        com.renlerex.sae.greenox.TableParameter param = getTypedControlParameter(id,
            com.renlerex.sae.greenox.TableParameter.class);
        // With null or empty columns nothing is created, so the result may be null after a
        // mismatched parameter was removed.
        if (param == null && columns != null && !columns.isEmpty()) {
            // The typed toArray gives the String[] this constructor needs.
            param = new com.renlerex.sae.greenox.TableParameter(this.state, id,
                columns.toArray(new String[columns.size()]));
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @return The parameter with matching id and type
     */
    com.renlerex.sae.greenox.ClassificationParameter getOrCreateClassificationParameter(String id) {
        com.renlerex.sae.greenox.ClassificationParameter param = getTypedControlParameter(id,
            com.renlerex.sae.greenox.ClassificationParameter.class);
        if (param == null) {
            param = new com.renlerex.sae.greenox.ClassificationParameter(this.state, id);
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @return The parameter with matching id and type
     */
    RatioParameter getOrCreateRatioParameter(String id) {
        RatioParameter param = getTypedControlParameter(id, RatioParameter.class);
        if (param == null) {
            param = new RatioParameter(this.state, id);
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @return The parameter with matching id and type
     */
    LengthMeasureParameter getOrCreateLengthParameter(String id) {
        LengthMeasureParameter param = getTypedControlParameter(id, LengthMeasureParameter.class);
        if (param == null) {
            param = new LengthMeasureParameter(this.state, id);
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @return The parameter with matching id and type
     */
    IntegerParameter getOrCreateIntegerParameter(String id) {
        IntegerParameter param = getTypedControlParameter(id, IntegerParameter.class);
        if (param == null) {
            param = new IntegerParameter(this.state, id);
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @return The parameter with matching id and type
     */
    RealParameter getOrCreateRealParameter(String id) {
        RealParameter param = getTypedControlParameter(id, RealParameter.class);
        if (param == null) {
            param = new RealParameter(this.state, id);
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @return The parameter with matching id and type
     */
    com.renlerex.sae.greenox.BooleanParameter getOrCreateBooleanParameter(String id) {
        com.renlerex.sae.greenox.BooleanParameter param = getTypedControlParameter(id,
            com.renlerex.sae.greenox.BooleanParameter.class);
        if (param == null) {
            param = new com.renlerex.sae.greenox.BooleanParameter(this.state, id);
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @return The parameter with matching id and type
     */
    AreaMeasureParameter getOrCreateAreaParameter(String id) {
        AreaMeasureParameter param = getTypedControlParameter(id, AreaMeasureParameter.class);
        if (param == null) {
            param = new AreaMeasureParameter(this.state, id);
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @return The parameter with matching id and type
     */
    com.renlerex.sae.greenox.StringParameter getOrCreateStringParameter(String id) {
        com.renlerex.sae.greenox.StringParameter param = getTypedControlParameter(id,
            com.renlerex.sae.greenox.StringParameter.class);
        if (param == null) {
            param = new com.renlerex.sae.greenox.StringParameter(this.state, id);
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @return The parameter with matching id and type
     */
    com.renlerex.sae.greenox.FilterParameter getOrCreateFilterParameter(String id) {
        com.renlerex.sae.greenox.FilterParameter param = getTypedControlParameter(id,
            com.renlerex.sae.greenox.FilterParameter.class);
        if (param == null) {
            param = new com.renlerex.sae.greenox.FilterParameter(this.state, id);
        }
        return param;
    }

    /**
     * Gets the parameter matching the given parameter id and type.
     *
     * If the parameter does not yet exist, this method creates a new parameter with the given type.
     * If the ID is provided is already used by a property parameter with a different type,
     * this method will replace that existing parameter of the wrong type with a new one, and retain
     * none of the original values.
     *
     * @param id The parameter identifier
     * @return The parameter with matching id and type
     */
    PropertyParameter getOrCreatePropertyParameter(String id) {
        PropertyParameter param = getTypedControlParameter(id, PropertyParameter.class);
        if (param == null) {
            param = new PropertyParameter(this.state, id);
        }
        return param;
    }

}
