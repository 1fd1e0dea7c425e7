package com.renlerex.smc.api.model;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Defines the operation applied on the fetched {@link PropertyValue} and the comparison value set by the user in the
 * {@link PropertyFilter}. For example, smaller operator can be used for checking if the value of an architectural
 * entity property is smaller than the comparison value set by the user.
 */
public enum OperatorType {
    /**
     * The operator is used to test whether a {@code PropertyValue} is larger than or equal to the comparison value, or
     * whether a {@code String} lexicographically occurs on or later than the comparison string.
     */
    AtLeast("\u2265") {
        @Override
        public boolean accept(final Object value, final Object other) {
            // Null on either side fails. Two non-numbers of different classes also fail, such as a
            // String against an Integer.
            if (value != null && other != null) {
                // Values of the same class use their natural ordering. Strings compare by
                // String.compareTo, which is case sensitive, so "B" sorts before "a".
                if (value.getClass() == other.getClass() && value instanceof Comparable) {
                    @SuppressWarnings("unchecked")
                    final Comparable<Object> comparator = (Comparable<Object>) value;
                    return comparator.compareTo(other) >= 0;
                }
                else if (value instanceof Number && other instanceof Number) {
                    // Mixed number classes are compared as doubles: Integer 3 against Double 2.5
                    // becomes 3.0 against 2.5. Double.compare puts NaN above every value and -0.0
                    // below 0.0. Long values beyond 2^53 can round when widened.
                    return Double.compare(((Number) value).doubleValue(), ((Number) other).doubleValue()) >= 0;
                }
            }
            return false;
        }
    },
    /**
     * The operator is used to test whether a {@code PropertyValue} is smaller than or equal to the comparison value, or
     * whether a {@code String} lexicographically occurs on or earlier than the comparison string.
     */
    AtMost("\u2264") {
        @Override
        public boolean accept(final Object value, final Object other) {
            // Same rules as AtLeast: same-class natural ordering first, then comparison as
            // doubles, otherwise false.
            if (value != null && other != null) {
                if (value.getClass() == other.getClass() && value instanceof Comparable) {
                    @SuppressWarnings("unchecked")
                    final Comparable<Object> comparator = (Comparable<Object>) value;
                    return comparator.compareTo(other) <= 0;
                }
                else if (value instanceof Number && other instanceof Number) {
                    return Double.compare(((Number) value).doubleValue(), ((Number) other).doubleValue()) <= 0;
                }
            }
            return false;
        }
    },
    /**
     * The operator is used to check whether a {@code PropertyValue} contains the comparison string. For non-string
     * {@code PropertyValues} the comparison value is formatted into a string before pattern matching is performed. When
     * other than a {@code String} is given as the comparator, asterisks ("*") are automatically added to assist in
     * printing the value of any {@code PropertyValue}.
     *
     * @see Matches
     */
    Contains {
        @Override
        public boolean accept(final Object value, Object other) {
            // Wrap the pattern in wildcards so that it matches anywhere in the value.
            if (other instanceof String) {
                String str = (String) other;
                // A pattern "abc" becomes "*abc*". A side that already has "*" is not wrapped
                // again, so "*abc" becomes "*abc*".
                if (!str.startsWith("*")) {
                    str = "*" + str;
                }
                if (!str.endsWith("*")) {
                    str = str + "*";
                }
                other = str;
            }
            // A null pattern against a string value becomes "*", which accepts any string.
            // Non-string patterns reach Matches unchanged.
            if (value instanceof String && other == null) {
                other = "*";
            }
            return Matches.accept(value, other);
        }
    },
    /**
     * The operator is used to test whether {@code PropertyValue} is equal to the comparison value. The values are
     * directly compared, except for boolean, which is compared by its string form. {@code null-values} are matched by
     * giving {@code null} data value to be compared.
     *
     * @see Object#equals(Object)
     */
    Equals("=") {
        @Override
        public boolean accept(final Object value, final Object other) {
            // Null equals only null.
            if (value == null || other == null) {
                return value == other;
            }
            // Booleans are compared by their string form
            else if (value instanceof Boolean || other instanceof Boolean) {
                final String val = value.toString();
                final String oth = other.toString();
                return val.equals(oth);
            }
            // Plain equals, so numbers of different classes are not equal, such as Integer 1 and
            // Long 1.
            return value.equals(other);
        }
    },
    /**
     * The operator is used to test whether a {@code PropertyValue} is larger than the comparison value, or whether a
     * {@code String} lexicographically occurs after the comparison string.
     */
    Greater(">") {
        @Override
        public boolean accept(final Object value, final Object other) {
            // Same rules as AtLeast, with a strict comparison, so equal values fail.
            if (value != null && other != null) {
                if (value.getClass() == other.getClass() && value instanceof Comparable) {
                    @SuppressWarnings("unchecked")
                    final Comparable<Object> comparator = (Comparable<Object>) value;
                    return comparator.compareTo(other) > 0;
                }
                else if (value instanceof Number && other instanceof Number) {
                    return Double.compare(((Number) value).doubleValue(), ((Number) other).doubleValue()) > 0;
                }
            }
            return false;
        }
    },
    /**
     * The operator is used to test whether a {@code PropertyValue} is defined. The {@code PropertyValue} is considered
     * defined if value of a parameter contains a {@code PropertyValue}.
     */
    IsDefined {
        @Override
        public boolean accept(final Object value, final Object other) {
            // The comparison value is ignored; only presence of the value counts.
            return value != null;
        }
    },
    /**
     * The operator is used to check if the items count in {@code PropertyValue} array is zero.
     */
    IsEmpty {
        @Override
        public boolean accept(final Object value, final Object other) {

            // A null or non-array property value gives false, so IsEmpty and IsNotEmpty can both
            // be false for the same input.
            if (value != null && value.getClass().isArray()) {
                return Array.getLength(value) == 0;
            }
            return false;
        }
    },
    /**
     * The operator is used to check if the items count in {@code PropertyValue} array is greater than zero.
     */
    IsNotEmpty {
        @Override
        public boolean accept(final Object value, final Object other) {

            if (value != null && value.getClass().isArray()) {
                return Array.getLength(value) > 0;
            }
            return false;
        }
    },
    /**
     * The operator is used to check if a {@code PropertyValue} is undefined. The {@code PropertyValue} is considered
     * undefined if it does not contain a PropertyValue, for example, it is {@code null}.
     */
    IsUndefined {
        @Override
        public boolean accept(final Object value, final Object other) {
            return value == null;
        }
    },
    /**
     * The operator is used to check whether a {@code PropertyValue} matches the comparison value. The pattern string
     * may contain the characters "?" and "*" for matching of a single and multiple characters including whitespace
     * and control characters. The pattern matching is case insensitive and anchored to the beginning and the end of the
     * tested string. {@code null-value} is set to {@code null} for matching {@code PropertyValues} which do not
     * contain a value for the candidate {@code PropertyType}.
     */
    Matches {
        // Each constant holds its own matcher, built once when the enum is initialised. The true
        // flag is what differs from MatchesCase.
        private final PatternMatcher matcher = new PatternMatcher(true);

        @Override
        public boolean accept(final Object value, final Object other) {
            return matcher.accept(value, other);
        }
    },
    /**
     * The operator is used to check whether a {@code PropertyValue} matches the comparison value. The pattern string
     * may contain the characters "?" and "*" for matching of a single and multiple characters including whitespace and
     * control characters. The pattern matching is (unlike in {@link #Matches}) case sensitive and anchored to the
     * beginning and the end of the tested string. {@code null-value} is set to {@code null} for matching
     * {@code PropertyValues} which do not contain a value for the candidate {@code PropertyType}.
     */
    MatchesCase {
        private final PatternMatcher matcher = new PatternMatcher(false);

        @Override
        public boolean accept(final Object value, final Object other) {
            return matcher.accept(value, other);
        }
    },
    /**
     * The operator is used to check that neither of the values of a {@code PropertyValue} collection matches the given
     * value. The pattern string may contain the characters "?" and "*" for matching of a single and multiple characters
     * including whitespace and control characters. The pattern matching is case insensitive and anchored to the
     * beginning and the end of the tested string. {@code null-value} is set to {@code null} for matching
     * {@code PropertyValues} which do not contain a value for the candidate {@code PropertyType}.
     *
     * @see Matches
     */
    NoneOf {
        @Override
        public boolean accept(final Object value, final Object other) {
            // Plain negation of OneOf, including its null rule: two nulls give false and exactly
            // one null gives true.
            return !OneOf.accept(value, other);
        }
    },
    /**
     * The operator is used to check whether a {@code PropertyValue} does not contain the comparison string. For
     * non-string {@code PropertyValues} the comparison value is formatted into a string before pattern matching is
     * performed. When other than a {@code String} is given as the comparator, asterisks ("*") are automatically added
     * to assist in printing the value of any {@code PropertyValue}.
     *
     * @see Contains
     */
    NotContains {
        @Override
        public boolean accept(final Object value, Object other) {
            // Wrap the pattern in wildcards so that it matches anywhere in the value.
            if (other instanceof String) {
                // Same wrapping as Contains: "abc" becomes "*abc*" before matching.
                String str = (String) other;
                if (!str.startsWith("*")) {
                    str = "*" + str;
                }
                if (!str.endsWith("*")) {
                    str = str + "*";
                }
                other = str;
            }
            if (value instanceof String && other == null) {
                other = "*";
            }
            // The negated Matches result, so whatever Contains accepts is rejected here and the
            // reverse.
            return !Matches.accept(value, other);
        }
    },
    /**
     * The operator is used to test whether {@code PropertyValue} is not equal to the comparison value. The negation in
     * this case refers to the behavior of equals.
     *
     * @see Equals
     */
    NotEquals("\u2260") {
        @Override
        public boolean accept(final Object value, final Object other) {
            // Exactly one null counts as not equal; two nulls are equal.
            if (value == null || other == null) {
                return value != other;
            }
            // Unlike Equals, booleans are not compared by string form, so Boolean.TRUE against
            // "true" counts as not equal here.
            return !value.equals(other);
        }
    },
    /**
     * The operator is used to check whether a {@code PropertyValue} does not match the comparison value. The pattern
     * string may contain the characters "?" and "*" for matching of a single and multiple characters including
     * whitespace and control characters. The pattern matching is case insensitive and anchored to the beginning and the
     * end of the tested string. {@code null-value} is set to {@code null} for matching {@code PropertyValues} which do
     * not contain a value for the candidate {@code PropertyType}.
     *
     * @see Matches
     */
    NotMatches {
        private final PatternMatcher matcher = new PatternMatcher(true);

        @Override
        public boolean accept(final Object value, final Object other) {
            // Negated Matches logic with its own matcher instance. A null value therefore gives
            // the opposite of Matches for the same pattern.
            return !matcher.accept(value, other);
        }
    },
    /**
     * The operator is used to check whether a {@code PropertyValue} does not match the comparison value.
     * The pattern string may contain the characters "?" and "*" for matching of a single and multiple characters
     * including whitespace and control characters. The pattern matching is (unlike in {@link #NotMatches}),
     * case sensitive and anchored to the beginning and the end of the tested string. {@code null-value} is set to
     * {@code null} for matching PropertyValues which do not contain a value for the candidate PropertyType.
     */
    NotMatchesCase {
        private final PatternMatcher matcher = new PatternMatcher(false);

        @Override
        public boolean accept(final Object value, final Object other) {
            return !matcher.accept(value, other);
        }
    },
    /**
     * The operator is used to check that either of the values of a {@code PropertyValue} collection matches the given
     * value. The pattern string may contain the characters "?" and "*" for matching of a single and multiple
     * characters including whitespace and control characters. The pattern matching is case insensitive and anchored to
     * the beginning and the end of the tested string. {@code null-value} is set to {@code null} for matching
     * {@code PropertyValues} which do not contain a value for the candidate {@code PropertyType}.
     *
     * @see Matches
     */
    OneOf {
        @Override
        public boolean accept(final Object value, final Object other) {
            // Two nulls match; exactly one null never matches.
            if (value == null || other == null) {
                return value == other;
            }
            // Each collection element is used as a Matches pattern against the value, not compared
            // literally.
            if (other instanceof Collection) {
                for (Object o : (Collection<?>) other) {
                    if (Matches.accept(value, o)) {
                        return true;
                    }
                }
            }
            else if (other.getClass() == double[].class && value instanceof Number) {
                // Exact == comparison, so a NaN value never matches any element.
                final double d = ((Number) value).doubleValue();
                for (double v : (double[]) other) {
                    if (v == d) {
                        return true;
                    }
                }
            }
            else if (other.getClass() == float[].class && value instanceof Number) {
                // The value is narrowed to float first, so Double 0.1 matches 0.1f in the array.
                final float d = ((Number) value).floatValue();
                for (float v : (float[]) other) {
                    if (v == d) {
                        return true;
                    }
                }
            }
            else if (other.getClass() == long[].class && value instanceof Number) {
                // longValue drops any fraction, so a value of 2.7 matches 2 in a long[]. The int[]
                // branch truncates the same way.
                final long l = ((Number) value).longValue();
                for (long v : (long[]) other) {
                    if (v == l) {
                        return true;
                    }
                }
            }
            else if (other.getClass() == int[].class && value instanceof Number) {
                final int i = ((Number) value).intValue();
                for (int v : (int[]) other) {
                    if (v == i) {
                        return true;
                    }
                }
            }
            else if (other.getClass() == byte[].class && value instanceof Byte) {
                // Only Byte values are tested against byte[]; an Integer value falls through and
                // gives false.
                final byte b = (Byte) value;
                for (byte v : (byte[]) other) {
                    if (v == b) {
                        return true;
                    }
                }
            }
            else if (other.getClass() == boolean[].class && value instanceof Boolean) {
                final boolean z = (Boolean) value;
                for (boolean v : (boolean[]) other) {
                    if (v == z) {
                        return true;
                    }
                }
            }
            else if (other.getClass() == String[].class && value instanceof String) {
                // Each array entry is used as a Matches pattern, not compared literally.
                final String v = value.toString();
                for (String p : (String[]) other) {
                    if (Matches.accept(v, p)) {
                        return true;
                    }
                }
            }
            else {
               // Any other comparison value falls back to equals, such as a single String or a
               // short[]. A single String is therefore compared literally, not as a pattern.
               return other.equals(value);
            }
            return false;
        }
    },
    /**
     * The operator is used to test whether a {@code PropertyValue} is smaller than the comparison value, or whether a
     * {@code String} lexicographically occurs before the comparison string.
     */
    Smaller("<") {
        @Override
        public boolean accept(final Object value, final Object other) {
            // Same rules as AtLeast, with a strict comparison, so equal values fail.
            if (value != null && other != null) {
                if (value.getClass() == other.getClass() && value instanceof Comparable) {
                    @SuppressWarnings("unchecked")
                    final Comparable<Object> comparator = (Comparable<Object>) value;
                    return comparator.compareTo(other) < 0;
                }
                else if (value instanceof Number && other instanceof Number) {
                    return Double.compare(((Number) value).doubleValue(), ((Number) other).doubleValue()) < 0;
                }
            }
            return false;
        }
    };

    /**
     * Operator groupings by value kind. Ordering comparisons appear only in NUMBER_OPERATORS, and
     * OneOf and NoneOf only in DISCRETE_AND_STRING_OPERATORS.
     */
    public static final OperatorType[] NUMBER_OPERATORS =
        new OperatorType[]{Equals, Greater, Smaller, AtLeast, AtMost, NotEquals};
    public static final OperatorType[] BOOLEAN_OPERATORS =
        new OperatorType[]{Equals, NotEquals, IsUndefined, IsDefined};
    public static final OperatorType[] STRING_OPERATORS =
        new OperatorType[]{Contains, NotContains, Matches, MatchesCase, NotMatches, NotMatchesCase, IsUndefined, IsDefined};
    public static final OperatorType[] DISCRETE_AND_STRING_OPERATORS = new OperatorType[]{OneOf, NoneOf, Contains, NotContains, Matches,
        MatchesCase, NotMatches, NotMatchesCase, IsUndefined, IsDefined};
    public static final OperatorType[] COLOR_OPERATORS = new OperatorType[]{Equals, NotEquals};

    private final String symbol;

    private OperatorType() {
        // Constants without a glyph use their own name, so Contains has the symbol "Contains".
        // name() is usable here because the Enum constructor has already set it.
        symbol = name();
    }

    private OperatorType(final String symbol) {
        this.symbol = symbol;
    }

    /**
     * Check if the given two property values match following the logic defined in the operator.
     *
     * @param v1 the first property value
     * @param v2 the second property value
     * @return if the given two property values match
     */
    abstract public boolean accept(final Object v1, final Object v2);

    /**
     * Returns a glyph such as "≥", or the constant name for constants built without one.
     */
    public String symbol() {
        return symbol;
    }
}
