/*
 * Selects a java.text.Format for each PropertyType from the UnitSettingPlugin singleton and uses
 * it for both formatting and parsing. Length formats are wrapped in SMCLengthFormat so that metre
 * values appear in millimetres. A null type, or one with no case in the switch, gets a fallback
 * format that appends the value's string form and parses to the input string unchanged.
 * getUnitsOfType lists unit names only for length, area and volume.
 */
package com.renlerex.smc.services.units;

import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.smc.api.AbstractSMCService;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.smc.api.units.UnitService;
import com.renlerex.util.extensions.ExtensionInterface;

import lombok.SneakyThrows;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * The unit service provides functions to handle units.
 *
 */
@ExtensionInterface
public final class SMCUnitService extends AbstractSMCService implements UnitService {

	/**
	 * The fallback parser moves the position past the whole source, so the single-argument
	 * Format.parseObject call in parse sees progress and does not throw for non-empty input.
	 */
	private static final Format fallbackFormat = new Format() {

		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// A null value appends nothing, so formatting null yields an empty string.
			if (obj != null) {
				toAppendTo.append(obj);
			}
			return toAppendTo;
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			if (source != null && pos != null) {
				// Just consume the input.
				pos.setIndex(pos.getIndex() + source.length());
			}
			return source;
		}
		
	};
	
	public SMCUnitService(SMC smc) {
		super(smc);
	}
	
	@Override
	public String format(PropertyType t, Object value) {
		return getFormat(t).format(value);
	}
	
	public Format getFormat(PropertyType t) {
		UnitSettingPlugin plugin = UnitSettingPlugin.getInstance();
		// The plugin is looked up on each call, and Length builds a new wrapper each time.
		if (t != null) {
			switch(t) {
			
			case Length:
				return new SMCLengthFormat(plugin.getLengthFormat());

			case Area:
				return plugin.getAreaFormat();

			case PlaneAngle:
			case SolidAngle:
				return plugin.getAngleFormat();

			case Volume:
				return plugin.getVolumeFormat();

			case Percentage:
				return plugin.getPercentFormat();

			case Date:
				return plugin.getDateOnlyFormat();
			case DateTime:
				return plugin.getDateFormat();
			case Time:
				return plugin.getTimeOnlyFormat();

			case Double:
				return plugin.getDecimalFormat();
			default:
				break;
			}
		}
		return fallbackFormat;
	}

	public Set<String> getUnitsOfType(PropertyType t) {
		// The TreeSet sorts names alphabetically and collapses duplicates; types without units
		// give an empty set.
		Set<String> result = new TreeSet<>();
		if (t != null) {
			switch(t) {
			
			case Length:
				Stream.of(LengthUnitType.getLengthUnits())
						.forEach(u -> result.add(u.getName()));
				break;

			case Area:
				Stream.of(AreaUnitType.getAreaUnits())
						.forEach(u -> result.add(u.getName()));
				break;

			case Volume:
				Stream.of(VolumeUnitType.getVolumeUnits())
						.forEach(u -> result.add(u.getName()));
				break;

			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Format.parseObject(String) throws ParseException when nothing is consumed; SneakyThrows
	 * rethrows it unchecked without a throws clause.
	 */
	@SneakyThrows
	public Object parse(PropertyType type, String source) {
		return getFormat(type).parseObject(source);
	}
}
