/*
 * Wraps another Format so that numbers are stored in metres but shown and entered in millimetres.
 * Formatting multiplies numeric values by 1000 before delegating, and parsing divides the
 * delegate's numeric result by 1000, so the two directions undo each other.
 */
package com.renlerex.smc.services.units;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * A Format wrapper that converts lengths between mm and m.
 *
 */
final class SMCLengthFormat extends Format {

	private static final long serialVersionUID = 1L;
	private final Format delegateFormat;
	
	public SMCLengthFormat(Format delegateFormat) {
		this.delegateFormat = delegateFormat;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		
		Object newObject = obj;
		// Only Number inputs are scaled; for example, 2.5 is handed to the delegate as 2500.0.
		// Other objects pass through unchanged.
		if (newObject instanceof Number) {
			newObject = Converter.M_TO_MM.convert(
					((Number) newObject).doubleValue());
		}

		return delegateFormat.format(newObject, toAppendTo, pos);
	}
	
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		Object result = delegateFormat.parseObject(source, pos);
		// A non-numeric result, such as null from a failed parse, is returned as is; for example,
		// a parsed 2500 becomes 2.5.
		if (result instanceof Number) {
			result = Converter.MM_TO_M.convert(
					((Number) result).doubleValue());
		}
		return result;
	}
}
