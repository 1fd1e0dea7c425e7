package com.renlerex.bcf.interfaces;

/**
 * Marks the objects that a BCF file holds and that travel in the lists of import and export:
 * topics, viewpoints and comments.
 */
public interface IBCFXMLReportable {
}
