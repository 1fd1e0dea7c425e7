/*
 * Declares two constants, LIST and HIERARCHY, exposed for test access.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.google.common.annotations.VisibleForTesting;

@VisibleForTesting
public enum ResultTreeHierarchy
{
	LIST, HIERARCHY
}
