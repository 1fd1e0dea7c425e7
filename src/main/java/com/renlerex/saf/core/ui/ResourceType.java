package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The kinds of documents the application opens and remembers; a resource names its kind by the
 * constant's name.
 */
@ExtensionInterface
public enum ResourceType
{
    Model,
    Ruleset,
    Classification,
    Role,
    LayoutSets,
    InformationTakeoff,
    InformationTakeoffTemplate,
    SummaryReportTemplate,
    CoordinationReportTemplate,
    PresentationReportTemplate,
    Filter,
    Image,
    SRE
}
