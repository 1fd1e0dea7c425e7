/*
 * Defines a fixed set of filter comparison operators as shared constants, each pairing a resource
 * key, a localized label, unary and set-valued flags, and a private logic object that does the
 * actual comparison. Callers first pass the user's argument through tuneValue, which reshapes it
 * for the operator by wrapping or unwrapping collections. They then call accept with the entity
 * value and that argument, and accept hands both to the logic object, which spreads an array
 * target over its elements. Lookup goes through ALL_OPERATORS by key or by label, and deserialized
 * instances are mapped back to the constants by their construction ordinal.
 */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The types represent operators to be used in the evaluation of the conditions of the filters
 */
@ExtensionInterface
public final class Operators implements OperatorInterface {

	static final long serialVersionUID = 3765658559753254885L;

	/**
	 * Constants are built in declaration order and each takes the next ordinal, so EQUALS gets 0
	 * and IS_NOT_EMPTY gets 14; readResolve relies on ALL_OPERATORS listing them in this same
	 * order.
	 */
	public static final Operators EQUALS = new Operators(false, false, "Operators.Equals",
		new EqualsCheck());
	public static final Operators NOT_EQUALS = new Operators(false, false, "Operators.NotEquals",
		new NotEqualsCheck());

	public static final Operators AT_MOST = new Operators(false, false, "Operators.AtMost",
		new AtMostCheck());

	public static final Operators AT_LEAST = new Operators(false, false, "Operators.AtLeast",
		new AtLeastCheck());

	public static final Operators GREATER = new Operators(false, false, "Operators.GreaterThan",
		new GreaterCheck());

	public static final Operators SMALLER = new Operators(false, false, "Operators.SmallerThan",
		new SmallerCheck());

	/**
	 * ONE_OF and NONE_OF are the only set-valued constants, so tuneValue wraps a single argument
	 * into a one-element collection for them.
	 */
	public static final Operators ONE_OF = new Operators(false, true, "Operators.OneOf",
		new OneOfCheck());

	public static final Operators NONE_OF = new Operators(false, true, "Operators.NoneOf",
		new NoneOfCheck());

	/**
	 * MATCHES ignores case and is also used by ONE_OF for each candidate, so set membership is a
	 * case-insensitive wildcard match.
	 */
	public static final Operators MATCHES = new Operators(false, false, "Operators.Matches",
		new PatternCheck(true));

	public static final Operators MATCHES_CASE = new Operators(false, false, "Operators.MatchesCaseSensitive",
		new PatternCheck(false));

	/**
	 * The unary constants IS_UNDEFINED, IS_DEFINED, IS_EMPTY and IS_NOT_EMPTY never read the
	 * argument in their tests; they look only at the target.
	 */
	public static final Operators IS_UNDEFINED = new Operators(true, false, "Operators.IsUndefinedOperator",
		new UndefinedCheck());

	public static final Operators CONTAINS = new Operators(false, false, "Operators.Contains",
		new ContainsCheck());

	public static final Operators IS_DEFINED = new Operators(true, false, "Operators.IsDefinedOperator",
		new DefinedCheck());

	public static final Operators IS_EMPTY = new Operators(true, false, "Operators.IsEmptyOperator",
		new EmptyCheck(true));

	public static final Operators IS_NOT_EMPTY = new Operators(true, false, "Operators.IsNotEmptyOperator",
		new EmptyCheck(false));

	private static int nextOrdinal = 0;
	/**
	 * The instance initializer runs before the constructor body of each constant; ordinal is the
	 * only non-transient instance field, so it is all that default serialization carries.
	 */
	private int ordinal = nextOrdinal++;

	/**
	 * Finds an operator by resource key such as "Operators.Equals"; returns null when no key
	 * matches, including for a null name.
	 */
	public static Operators valueOf(String operatorName)
	{
		for (Operators operator : ALL_OPERATORS)
		{
			if (operator.getKey().equals(operatorName))
			{
				return operator;
			}
		}
		return null;
	}

	/**
	 * Scanned by valueOf and getOperator, which return the first match, and indexed by readResolve
	 * with the construction ordinal.
	 */
	private static Operators[] ALL_OPERATORS =
	{
		EQUALS, NOT_EQUALS, AT_MOST, AT_LEAST, GREATER, SMALLER, ONE_OF, NONE_OF, MATCHES, MATCHES_CASE, IS_UNDEFINED,
		CONTAINS, IS_DEFINED, IS_EMPTY, IS_NOT_EMPTY
	};

	/**
	 * The getters below hand out these arrays themselves, not copies, so a change to an element is
	 * seen by every caller.
	 */
	public static final Operators[] NUMBER_OPERATORS =
	{
		EQUALS, GREATER, SMALLER, AT_LEAST, AT_MOST, NOT_EQUALS
	};
	public static final Operators[] BOOLEAN_OPERATORS =
	{
		EQUALS, NOT_EQUALS, IS_UNDEFINED, IS_DEFINED
	};
	public static Operators[] STRING_OPERATORS =
	{
		CONTAINS, MATCHES, MATCHES_CASE, IS_UNDEFINED, IS_DEFINED
	};

	public static Operators[] DISCRETE_AND_STRING_OPERATORS =
	{
		ONE_OF, NONE_OF, CONTAINS, MATCHES, MATCHES_CASE, IS_UNDEFINED, IS_DEFINED
	};

	public static Operators[] getStringOperators()
	{
		return STRING_OPERATORS;
	}

	public static Operators[] getNumberOperators()
	{
		return NUMBER_OPERATORS;
	}

	public static Operators[] getDiscreteAndStringOperators()
	{
		return DISCRETE_AND_STRING_OPERATORS;
	}

	public static Operators[] getBooleanOperators()
	{
		return BOOLEAN_OPERATORS;
	}

	private final transient boolean unary;

	/**
	 * Selects how tuneValue reshapes the argument: true wraps a single value into a collection,
	 * false unwraps a collection to its first element.
	 */
	private final transient boolean setValued;

	private final transient String key;

	/**
	 * Localized display text resolved once at construction; returned by toString and matched by
	 * getOperator.
	 */
	private final transient String label;

	private final transient OperatorLogic logic;

	// Resolves deserialized instances to the shared constants by their ordinal
	private Object readResolve()
	{
		// An ordinal of 15 or more falls back to IS_UNDEFINED rather than throwing.
		return ordinal < ALL_OPERATORS.length ? ALL_OPERATORS[ordinal] : IS_UNDEFINED;
	}

	/**
	 * Strategy behind each constant: tuneValue2 reshapes the argument for the owning operator and
	 * accept2 compares a target with the reshaped argument.
	 */
	private static interface OperatorLogic
	{
		abstract Object tuneValue2(Operators operator, Object value2);

		boolean accept2(Object value1, Object value2);
	}

	private static abstract class OperatorBase implements OperatorLogic
	{
		/**
		 * Example: for ONE_OF, "red" becomes a one-element Vector ["red"]; for EQUALS, a list [3,
		 * 4] becomes 3 and an empty list becomes null. A value already in the right shape, and
		 * null for either kind, passes through unchanged.
		 */
		@Override
		public Object tuneValue2(Operators operator, Object value)
		{
			Object newValue = value;
			if (operator.isSetOperator() && !(value instanceof Collection<?>))
			{
				newValue = value != null ? new Vector<Object>(Arrays.asList(value)) : null;
			}
			else if (!operator.isSetOperator() && value instanceof Collection<?>)
			{
				newValue = !((Collection<?>)value).isEmpty() ? ((Collection<?>)value).iterator()
					.next() : null;
			}
			return newValue;
		}

		/**
		 * Every element must pass; an empty array yields true.
		 */
		public boolean testAll(Object[] values, Object value)
		{
			for (Object entry : values)
			{
				if (!test(entry, value))
				{
					return false;
				}
			}
			return true;
		}

		public abstract boolean test(Object value1, Object value2);

		@Override
		public boolean accept2(Object value1, Object value2)
		{
			// Only an Object array target is spread; a Collection or primitive array target goes
			// straight to test.
			if (value1 instanceof Object[])
			{
				return testAll((Object[])value1, value2);
			}
			else
			{
				return test(value1, value2);
			}
		}
	}

	private static final class EqualsCheck extends OperatorBase
	{
		@Override
		public boolean test(Object value1, Object value2)
		{
			// Two nulls are equal and a null never equals a non-null; non-null values use equals,
			// so Integer 1 and Long 1 differ.
			if (value2 != null && value1 != null)
			{
				return value1.equals(value2);
			}
			else
			{
				return value1 == value2;
			}
		}
	}

	private static final class NotEqualsCheck extends OperatorBase
	{
		@Override
		public boolean test(Object value1, Object value2)
		{
			if (value2 != null && value1 != null)
			{
				return !value1.equals(value2);
			}
			else
			{
				return value1 != value2;
			}
		}
	}

	/**
	 * Values of the same Comparable class use compareTo; otherwise two Numbers are compared as
	 * doubles, e.g. Integer 3 against Long 5 gives 3.0 < 5.0, true. A null on either side or any
	 * other mix of types gives false.
	 */
	private static final class SmallerCheck extends OperatorBase
	{
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public boolean test(Object value1, Object value2)
		{
			if (value2 != null && value1 != null)
			{
				if (value2.getClass() == value1.getClass() && value2 instanceof Comparable<?>)
				{
					Comparable actualValue = (Comparable)value1;
					return actualValue.compareTo(value2) < 0;
				}
				else if (value1 instanceof Number && value2 instanceof Number)
				{
					return Double.compare(((Number)value1).doubleValue(), ((Number)value2).doubleValue()) < 0;
				}
			}
			return false;
		}
	}

	/**
	 * Same rules as SmallerCheck with the comparison reversed.
	 */
	private static final class GreaterCheck extends OperatorBase
	{
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public boolean test(Object value1, Object value2)
		{
			if (value2 != null && value1 != null)
			{
				if (value2.getClass() == value1.getClass() && value2 instanceof Comparable<?>)
				{
					Comparable actualValue = (Comparable)value1;
					return actualValue.compareTo(value2) > 0;
				}
				else if (value1 instanceof Number && value2 instanceof Number)
				{
					return Double.compare(((Number)value1).doubleValue(), ((Number)value2).doubleValue()) > 0;
				}
			}
			return false;
		}
	}

	/**
	 * Same rules as SmallerCheck, but equal values also pass.
	 */
	private static final class AtMostCheck extends OperatorBase
	{
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public boolean test(Object value1, Object value2)
		{
			if (value2 != null && value1 != null)
			{
				if (value2.getClass() == value1.getClass() && value2 instanceof Comparable<?>)
				{
					Comparable actualValue = (Comparable)value1;
					int compareResult = actualValue.compareTo(value2);
					return compareResult <= 0;
				}
				else if (value1 instanceof Number && value2 instanceof Number)
				{
					return Double.compare(((Number)value1).doubleValue(), ((Number)value2).doubleValue()) <= 0;
				}
			}
			return false;
		}
	}

	/**
	 * Same rules as GreaterCheck, but equal values also pass.
	 */
	private static final class AtLeastCheck extends OperatorBase
	{
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public boolean test(Object value1, Object value2)
		{
			if (value2 != null && value1 != null)
			{
				if (value2.getClass() == value1.getClass() && value2 instanceof Comparable<?>)
				{
					Comparable actualValue = (Comparable)value1;
					int compareResult = actualValue.compareTo(value2);
					return compareResult >= 0;
				}
				else if (value1 instanceof Number && value2 instanceof Number)
				{
					return Double.compare(((Number)value1).doubleValue(), ((Number)value2).doubleValue()) >= 0;
				}
			}
			return false;
		}
	}

	/**
	 * The argument is normally the collection built by tuneValue; the target matches if it, or any
	 * element of a collection target, passes MATCHES against any candidate, so "Red" is one of
	 * ["r*"]. A non-collection argument falls back to plain equals, an empty candidate set gives
	 * false, and nulls match only when both are null.
	 */
	private static final class OneOfCheck extends OperatorBase
	{
		@Override
		public boolean test(Object value1, Object value2)
		{
			if (value2 == null || value1 == null)
			{
				return value2 == value1;
			}
			else
			{
				if (value2 instanceof Collection<?>)
				{
					for (Object v2 : (Collection<?>)value2)
					{
						if (value1 instanceof Collection<?>)
						{
							for (Object v : (Collection<?>)value1)
							{
								if (MATCHES.accept(v, v2))
								{
									return true;
								}
							}
						}
						else
						{
							if (MATCHES.accept(value1, v2))
							{
								return true;
							}
						}
					}
					return false;
				}
				else
				{
					return value2.equals(value1);
				}
			}
		}
	}

	/**
	 * Negates ONE_OF for each target; with an array target, accept2 applies this per element, so
	 * every element must be outside the set.
	 */
	private static final class NoneOfCheck extends OperatorBase
	{
		@Override
		public boolean test(Object value1, Object value2)
		{
			return !ONE_OF.accept(value1, value2);
		}
	}

	/**
	 * Matches a target's string form against a wildcard pattern where * stands for any run and ?
	 * for any single character; other regex characters are escaped so they match themselves.
	 */
	private static class PatternCheck extends OperatorBase
	{
		private final boolean ignoreCase;

		/**
		 * Compiled patterns for this instance, keyed by the unconverted pattern text.
		 */
		private final HashMap<String, Pattern> patternCache = new HashMap<String, Pattern>();

		/**
		 * Applied in this order: backslashes are doubled first so escapes added later are not
		 * doubled again, and * and ? are converted after the dot is escaped so the dots they
		 * insert stay wildcards. Example: "a*.txt" becomes a.*\.txt.
		 */
		private static final String[][] REPLACEMENTS =
		{
			{
				"\\\\", "\\\\\\\\"
			}, // Keep backslash from breaking other regex expressions
			{
				"\\.", "\\\\."
			}, // Dots would match any character otherwise
			{
				"\\,", "\\\\,"
			}, // Commas are escaped as well
			{
				"\\(", "\\\\("
			}, // Unmatched parenthesis throws an exception
			{
				"\\)", "\\\\)"
			}, // Unmatched parenthesis throws an exception
			{
				"\\+", "\\\\+"
			}, // Plus is a quantifier
			{
				"\\{", "\\\\{"
			}, // Unmatched parenthesis throws an exception
			{
				"\\[", "\\\\["
			}, // Unmatched parenthesis throws an exception
			{
				"\\]", "\\\\]"
			}, // Unmatched parenthesis throws an exception
			{
				"\\}", "\\\\}"
			}, // Unmatched parenthesis throws an exception
			{
				"\\|", "\\\\|"
			}, // Means "or"
			{
				"\\$", "\\\\\\$"
			}, // Dollar matches the end of a line
			{
				"\\^", "\\\\\\^"
			}, // Hat matches the beginning of a line
			{
				"\\*", ".*"
			}, // Star needs to match as any symbol
			{
				"\\?", "."
			}, // Question mark matches any single character
			{
				" ", "\\\\s"
			} // Whitespace match
		};

		/**
		 * Compiled once for the class so toPattern only has to run the replacements.
		 */
		private static final Pattern[] PATTERNS = new Pattern[REPLACEMENTS.length];
		private static final String[] REPLACEMENT_TEXTS = new String[REPLACEMENTS.length];
		static
		{
			for (int i = 0; i < PATTERNS.length; i++)
			{
				PATTERNS[i] = Pattern.compile(REPLACEMENTS[i][0]);
				REPLACEMENT_TEXTS[i] = REPLACEMENTS[i][1];
			}
		}

		PatternCheck(boolean ignoreCase)
		{
			this.ignoreCase = ignoreCase;
		}

		/**
		 * The whole target must match, since test uses matches(); DOTALL lets * span line breaks,
		 * and ignoreCase adds Unicode-aware case folding.
		 */
		Pattern toPattern(String expr)
		{
			Pattern p = patternCache.get(expr);
			String s = expr.toString();
			if (p == null)
			{
				for (int i = 0; i < REPLACEMENT_TEXTS.length; i++)
				{
					Matcher m = PATTERNS[i].matcher(s);
					s = m.replaceAll(REPLACEMENT_TEXTS[i]);
				}

				p = Pattern.compile(s, (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
					| Pattern.MULTILINE | Pattern.DOTALL);
				patternCache.put(expr, p);
			}
			return p;
		}

		@Override
		public boolean test(Object value1, Object value2)
		{
			// With a null side, matching needs both to be null, or the pattern "*", which accepts
			// even a null target.
			if (value2 == null || value1 == null)
			{
				return value2 == value1 || "*".equals(value2);
			}
			else
			{
				// value1 is the target and value2 the pattern.
				final String targetText = value1.toString();
				final String patternText = value2.toString();
				// Without * or ?, the text is compared whole and literally, so a pattern such as
				// a.b matches only that exact text.
				if (patternText.indexOf('*') == -1 && patternText.indexOf('?') == -1)
				{
					if (ignoreCase)
					{
						return patternText.equalsIgnoreCase(targetText);
					}
					else
					{
						return patternText.equals(targetText);
					}
				}
				else
				{
					// A lone star returns true without compiling a pattern.
					if ("*".equals(value2))
					{
						return true;
					}
					else
					{
						Pattern p = toPattern(patternText);
						return p.matcher(targetText).matches();
					}
				}
			}
		}
	}

	/**
	 * Turns a contains test into a case-insensitive wildcard match by making sure the argument has
	 * a star at each end.
	 */
	private static class ContainsCheck extends PatternCheck
	{
		ContainsCheck()
		{
			super(true); // Ignore case in string evaluations
		}

		@Override
		public boolean test(Object value1, Object value2)
		{
			if (value2 instanceof String)
			{
				String argument = (String)value2;
				// The empty argument becomes "*", which also accepts a null target.
				if (argument.length() == 0)
				{
					// All string values are considered to contain the empty string
					value2 = "*";
				}
				else
				{
					// frontEdge means a trailing star and rearEdge a leading one; "abc", "abc*"
					// and "*abc" all become "*abc*", while "*abc*" is kept as is. Non-string
					// arguments reach the pattern test unchanged.
					boolean frontEdge = argument.endsWith("*");
					boolean rearEdge = argument.startsWith("*");
					if (rearEdge || frontEdge)
					{
						if (frontEdge && !rearEdge)
						{
							value2 = "*" + argument;
						}
						else if (rearEdge && !frontEdge)
						{
							value2 = argument + "*";
						}
					}
					else
					{
						value2 = "*" + argument + "*";
					}
				}
			}
			return super.test(value1, value2);
		}
	}

	/**
	 * The argument is discarded; any non-null target counts as defined, including an empty string
	 * or empty collection.
	 */
	private static class DefinedCheck extends OperatorBase
	{
		@Override
		public Object tuneValue2(Operators operator, Object value)
		{
			return null;
		}

		@Override
		public boolean test(Object value1, Object value2)
		{
			return value1 != null;
		}
	}

	private static class EmptyCheck extends OperatorBase
	{
		public EmptyCheck(boolean value)
		{
			this.expectEmpty = value;
		}

		private boolean expectEmpty;

		/**
		 * Keeps the argument as given and skips the collection reshaping, since test never reads
		 * it.
		 */
		@Override
		public Object tuneValue2(Operators operator, Object value)
		{
			return value;
		}

		@Override
		public boolean test(Object value1, Object value2)
		{
			// A non-collection target, null included, fails both IS_EMPTY and IS_NOT_EMPTY.
			if (value1 instanceof Collection)
			{
				Collection<?> argument = (Collection<?>)value1;
				return argument.isEmpty() == expectEmpty;
			}
			else
			{
				// Only collections are checked for emptiness
				return false;
			}
		}
	}

	private static class UndefinedCheck extends OperatorBase
	{
		/**
		 * Resolved once when the class loads, so a target equal to this localized text counts as
		 * undefined.
		 */
		private static final String UNDEFINED_LABEL = Res.getString("UNDEFINED");

		@Override
		public Object tuneValue2(Operators operator, Object value)
		{
			return null;
		}

		@Override
		public boolean test(Object value1, Object value2)
		{
			// Null, the empty string, that label and an empty collection all count as undefined;
			// the argument is ignored.
			return value1 == null || "".equals(value1) || UNDEFINED_LABEL.equals(value1)
				|| ((value1 instanceof Collection<?>) && ((Collection<?>)value1).isEmpty());
		}
	}

	// Looks up an operator whose label is the given character
	public static Operators getOperator(char via)
	{
		// Returns null if no operator's label is exactly this one-character string.
		String key = Character.toString(via);
		for (Operators operator : ALL_OPERATORS)
		{
			if (operator.toString().equals(key))
			{
				return operator;
			}
		}
		return null;
	}

	private Operators(boolean unary, boolean setValued, String key, OperatorLogic logic)
	{
		this.unary = unary;
		this.setValued = setValued;
		this.key = key;
		this.logic = logic;
		// Every constant resolves its label here, so the plugin instance and its resources must be
		// available when this class initializes.
		this.label = FilteringPlugin.getInstance().getResources().getString(key);
	}

	@Override
	public boolean accept(Object target, Object limit)
	{
		// Target first and argument second; the checks rely on this order, e.g. the pattern is
		// always the second value.
		return logic.accept2(target, limit);
	}

	protected boolean isSetOperator()
	{
		return setValued;
	}

	@Override
	public boolean isUnary()
	{
		return unary;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public String toString()
	{
		return label;
	}

	@Override
	public Object tuneValue(Object value)
	{
		// Apply to the argument before accept, since set operators expect a collection and scalar
		// ones a single value.
		return logic.tuneValue2(this, value);
	}
}
