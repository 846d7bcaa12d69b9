/*
 * Matches text against a pattern where '*' stands for any run of chars and '?' for exactly one,
 * optionally ignoring ASCII case. Both strings are walked as if null-terminated: charAtNormalized
 * returns 0 past the end, and the loops stop on that 0. By default, a pattern that runs out while
 * text remains still matches. After a '?' or '*', however, the rest must match up to the end of
 * the text.
 */
package com.zendeno.agent.util;

/**
 * Wildcard pattern matching with * and ? wildcards. Unless a full match is required,
 * a pattern also matches texts that start with it.
 */
public class WildcardMatch {
    /**
     * Default options: case-insensitive, matching texts that start with the pattern.
     */
    public static final MatchOptions DEFAULT_OPTIONS = new MatchOptions(false, true);

    /**
     * matchesWithOptions inverts both flags: caseSensitive false means ignoreCase true, and
     * defaultStartsWith true means prefix matching is allowed.
     */
    public static class MatchOptions {
        private boolean caseSensitive;
        private boolean defaultStartsWith;

        public MatchOptions(boolean caseSensitive, boolean defaultStartsWith) {
            this.caseSensitive = caseSensitive;
            this.defaultStartsWith = defaultStartsWith;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            MatchOptions options = (MatchOptions) o;
            return caseSensitive == options.caseSensitive &&
                    defaultStartsWith == options.defaultStartsWith;
        }

        @Override
        public String toString() {
            return "Options{" +
                    "caseSensitive=" + caseSensitive +
                    ", defaultStartsWith=" + defaultStartsWith +
                    '}';
        }
    }

    /**
     * Check whether a pattern with options matches a string. 
     */
    public static boolean matchesWithOptions(String pattern, String text, MatchOptions options) {
        // Any Throwable is turned into false, such as a NullPointerException from a null pattern
        // or text, or a StackOverflowError from the recursion in matches.
        try {
            return matches(pattern, text,
                    !options.caseSensitive,
                    !options.defaultStartsWith);
        } catch (Throwable ignored)
        {
            // treated as no match
        }
        return false;
    }

    /**
     * Check whether the supplied pattern matches the supplied string.
     */
    public static boolean matches(String pattern, String text,
            boolean ignoreCase, boolean doFullNameMatch)
    {
        int nPatIdx = 0;
        boolean bFullMatch = doFullNameMatch;
        int nStrIdx = 0;
        final int nStrLen = text.length();
        int nPatLen = pattern.length();

        // The text drives the loop. A NUL char inside the text is read as its end, just like the
        // real end.
        while (charAtNormalized(text, nStrIdx, nStrLen, ignoreCase) != 0) {
            switch (charAtNormalized(pattern, nPatIdx, nPatLen, ignoreCase)) {
                /* match arbitrary number of characters */
                case '*':
                    /* skip multiple * */
                    do
                    {
                        // Consecutive stars collapse into one, so "a**b" behaves like "a*b".
                        nPatIdx++;
                    }
                    while (charAtNormalized(pattern, nPatIdx, nPatLen, ignoreCase) == '*');
                    /* at the end -> matched successful */
                    if (charAtNormalized(pattern, nPatIdx, nPatLen, ignoreCase) == 0) return true;

                    // Tries the rest of the pattern against each suffix of the text with a full
                    // match required, so "*b" matches "xyb" but not "xybz". This never returns to
                    // the outer loop; if no suffix matches, the result is false.
                    while (charAtNormalized(text, nStrIdx, nStrLen, ignoreCase) != 0)
                    {
                        if (matches(pattern.substring(nPatIdx), text.substring(nStrIdx),
                                ignoreCase, true))
                            return true;
                        nStrIdx++;
                    }
                    return false;

                /* match a single arbitrary character */
                case '?':
                    // from here on, a full match is required
                    bFullMatch = true;
                    // The '?' consumes one text char through the shared increments after the
                    // switch.
                    break;

                default:
                    char cStr = charAtNormalized(text, nStrIdx, nStrLen, ignoreCase);
                    char cPat = charAtNormalized(pattern, nPatIdx, nPatLen, ignoreCase);
                    // Example in prefix mode: pattern "abc" against "abcdef" reaches index 3,
                    // where 'd' differs from the end marker 0, so the result is true. With a full
                    // match required, it is false.
                    if (cStr != cPat)
                    {
                        // pattern exhausted: prefix match unless a full match is required
                        if (charAtNormalized(pattern, nPatIdx, nPatLen, ignoreCase) == 0 && !bFullMatch)
                        {
                            return true;
                        }
                        return false;
                    }
                    break;
            }
            nPatIdx++;
            nStrIdx++;
        }

        // ignore all consecutive tailing '*'
        while (charAtNormalized(pattern, nPatIdx, nPatLen, ignoreCase) == '*')
        {
            // The text is used up here, and trailing stars match the empty rest, so "abc*" matches
            // "abc".
            nPatIdx++;
        }

        // Succeeds only if the pattern is used up too. So "abcd" fails on "abc" even in prefix
        // mode, and an empty text matches only an empty or all-star pattern.
        return (charAtNormalized(pattern, nPatIdx, nPatLen, ignoreCase) == 0);
    }

    /**
     * Returns 0 as the end marker for any index at or past length, so callers can look one char
     * ahead without bounds checks.
     */
    private static char charAtNormalized(String s, int index, int length, boolean ignoreCase)
    {
        if (index < length)
        {
            char ch = s.charAt(index);
            return ignoreCase ? toLowerChar(ch) : ch;
        }
        return 0;
    }

    /**
     * Lower-cases only A-Z, exactly as the ignoreCase comparison does, so text prepared here
     * agrees with what matches compares when ignoring case.
     */
    public static String normalize(String s) {
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            result.append(toLowerChar(s.charAt(i)));
        }
        return result.toString();
    }

    /**
     * Converts an ASCII character to lower case. The character is just converted if it is inside
     * the A-Z range. Any other characters are returned unchanged. 
     */
    protected static char toLowerChar(char ch)
    {
        if (ch >= 'A' && ch <= 'Z')
        {
            // Adds 32, the ASCII distance from 'A' to 'a': 'Q' (81) becomes 'q' (113). Non-ASCII
            // letters keep their case.
            return (char) (ch + 32);
        }
        return ch;
    }
}
