/*
 * Holds one shared UTF-8 Charset constant, which the JSON helpers use to read and write files.
 */
package com.renlerex.smc.services.utils;

import com.renlerex.util.extensions.ExtensionInterface;

import java.nio.charset.Charset;

@ExtensionInterface
public final class Charsets {

	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
}
