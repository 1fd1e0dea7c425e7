package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Types of the events of the model handling plugin.
 */
@ExtensionInterface
public enum ModelHandlingPluginStateEventTypes
{
    /** A new model was created. */
    MODEL_CREATED,
    /** A model was opened. */
    MODEL_OPENED,
    /** A model was modified or its modified flag changed. */
    MODEL_MODIFIED,
    /** A model is about to be saved. */
    MODEL_TO_BE_SAVED,
    /** A model is about to be saved under another name. */
    MODEL_TO_BE_SAVED_AS,
    /** A model was saved. */
    MODEL_SAVED,
    /** A model was saved under another name. */
    MODEL_SAVED_AS,
    /** Asks the listeners whether a model may be closed; a listener cancels the event to veto. */
    CAN_MODEL_BE_CLOSED,
    /** A model is about to be closed. */
    MODEL_ABOUT_TO_CLOSE,
    /** A model was closed. */
    MODEL_CLOSED,
    /** A model was reverted to its saved state. */
    MODEL_REVERTED,
    /** A model was deleted from disk. */
    MODEL_DELETED,
    /** The security settings of a model changed. */
    MODEL_SECURITY_SETTINGS_CHANGED
}
