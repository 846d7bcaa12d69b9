/*
 * Rewrites SQL text so that literal values become '?'. It does this in one pass over the
 * characters, tracking quote state, an escape flag and whether the current character can start a
 * token. Unchanged text from begin up to each literal is copied into a StringBuilder that is
 * created only when the first literal is found. findNumberEnd decides where a numeric token ends,
 * and isSqlDelimiter defines token boundaries for both the scan and the number check. When nothing
 * is masked, the original string instance is returned.
 */
package com.zendeno.agent.probe.jdbc;

public class SqlLiteralMasker {
    // Replaces string and numeric literals with '?'; double-quoted text only if maskUnprepared is set
    public static String mask(String sqlString, boolean maskUnprepared) {
        if (sqlString == null)
            return null;
        // result stays null until the first replacement; begin marks the start of text that has
        // not yet been copied.
        StringBuilder result = null;
        int begin = 0;
        int pos = 0;
        int len = sqlString.length();
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        boolean escape = false;
        // Starts true so that a number at position 0 can be masked.
        boolean startOfToken = true;
        while (pos < len) {
            boolean nextStartOfToken = false;
            boolean nextEscape = false;
            char curr = sqlString.charAt(pos);
            switch (curr) {
                case '\'':
                    if (!inDoubleQuote) {
                        // An opening quote copies the text before it and emits '?'. begin moves
                        // past the string only when the quote closes, so the contents are never
                        // copied: "a='x'" becomes "a=?".
                        if (!inSingleQuote) {
                            inSingleQuote = true;
                            if (result == null)
                                result = new StringBuilder();
                            result.append(sqlString, begin, pos);
                            result.append('?');
                            begin = pos + 1;
                        } else if (!escape) {
                            // A doubled quote sets escape for the next character, so the second
                            // quote does not close the string; 'it''s' stays one literal.
                            if (pos < len - 1 && sqlString.charAt(pos + 1) == '\'')
                                nextEscape = true;
                            else {
                                inSingleQuote = false;
                                begin = pos + 1;
                            }
                        }
                    }
                    break;
                case '"':
                    if (!inSingleQuote) {
                        if (!inDoubleQuote) {
                            inDoubleQuote = true;
                            // With masking off, double-quoted text is kept, but the quote state is
                            // still tracked so that characters inside it do not start tokens.
                            if (maskUnprepared) {
                                if (result == null)
                                    result = new StringBuilder();
                                result.append(sqlString, begin, pos);
                                result.append('?');
                                begin = pos + 1;
                            }
                        } else if (!escape) {
                            if (pos < len - 1 && sqlString.charAt(pos + 1) == '"')
                                nextEscape = true;
                            else {
                                inDoubleQuote = false;
                                if (maskUnprepared)
                                    begin = pos + 1;
                            }
                        }
                    }
                    break;
                // Inside quotes, a backslash escapes the next character, so a backslash before a
                // quote does not end the string.
                case '\\':
                    if ((inSingleQuote || inDoubleQuote) && !escape)
                        nextEscape = true;
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '+':
                case '-':
                case '.':
                    int offset = -1;
                    // A number is tried only at the start of a token, so the digit in an
                    // identifier such as t1 is kept. On a match, pos is set to offset - 1 so that
                    // the ++pos below lands just after the number. For "x=-5", '=' starts a token,
                    // '-' matches through index 4, and the result is "x=?".
                    if (startOfToken) {
                        offset = findNumberEnd(sqlString, curr, pos, len);
                        if (offset > 0) {
                            if (result == null)
                                result = new StringBuilder();
                            result.append(sqlString, begin, pos);
                            result.append('?');
                            begin = offset;
                            pos = offset - 1;
                        }
                    }
                    // An unmatched sign or dot outside quotes lets the next character start a
                    // token: in "a+1", '+' is not masked, but "1" becomes '?', giving "a+?".
                    if (offset <= 0 && (curr == '+' || curr == '-' || curr == '.')) {
                        if (!(inSingleQuote || inDoubleQuote) && !escape)
                            nextStartOfToken = true;
                    }
                    break;
                default:
                    if (isSqlDelimiter(curr))
                        if (!(inSingleQuote || inDoubleQuote) && !escape)
                            nextStartOfToken = true;
                    break;
            }
            startOfToken = nextStartOfToken;
            escape = nextEscape;
            ++pos;
        }
        // begin becomes greater than 0 only after result has been created, so the tail is appended
        // only when a replacement was made.
        if (begin > 0)
            if (begin < len)
                result.append(sqlString, begin, len);
        return result == null ? sqlString : result.toString();
    }

    /**
     * Returns the index just past a complete number that ends at the end of the text or at a
     * delimiter, and -1 otherwise. Examples: "1.5e-3" gives 6, "5." gives 2 and "12abc" gives -1.
     */
    private static int findNumberEnd(String sqlString, char ch, int pos, int len) {
        if (ch == '0' && pos < len - 1) {
            char nextChar = sqlString.charAt(pos + 1);
            if (nextChar == 'x' || nextChar == 'X') {
                pos += 2;
                int firstDigit = pos;
                pos = skipHexDigits(sqlString, pos, len);
                // "0x" with no hex digits is rejected, and so is a hex run followed by a
                // non-delimiter.
                if (pos == firstDigit)
                    return -1;
                if (pos == len || isSqlDelimiter(sqlString.charAt(pos)))
                    return pos;
                return -1;
            }
        }

        boolean containsDot;
        if (ch == '+' || ch == '-') {
            ++pos;
            if (pos == len)
                return -1;
            ch = sqlString.charAt(pos);
        }
        // A leading dot, as in ".5", counts as the decimal point, so a second dot is not consumed.
        containsDot = ch == '.';
        if (containsDot)
            ++pos;
        int firstDigit = pos;
        pos = skipDigits(sqlString, pos, len);
        if (pos == firstDigit)
            return -1;
        if (pos == len)
            return pos;
        ch = sqlString.charAt(pos);
        if (!containsDot && ch == '.')
            pos = skipDigits(sqlString, pos + 1, len);
        if (pos == len)
            return pos;
        ch = sqlString.charAt(pos);
        // An exponent is read only when a character follows the 'e'; at least one digit must
        // follow the optional sign, or the whole token is rejected.
        if ((ch == 'e' || ch == 'E') && pos < len - 1) {
            ch = sqlString.charAt(++pos);
            if (ch == '+' || ch == '-')
                ++pos;

            firstDigit = pos;
            pos = skipDigits(sqlString, pos, len);
            if (pos == firstDigit)
                return -1;
            if (pos == len)
                return pos;
            ch = sqlString.charAt(pos);
        }
        // One type suffix (f, F, d or D) is accepted after the digits.
        if (ch == 'f' || ch == 'F' || ch == 'd' || ch == 'D')
            ++pos;
        if (pos == len || isSqlDelimiter(sqlString.charAt(pos)))
            return pos;
        return -1;
    }

    private static int skipDigits(String sqlString, int pos, int len) {
        while (pos < len) {
            char ch = sqlString.charAt(pos);
            if (ch < '0' || ch > '9')
                break;
            ++pos;
        }
        return pos;
    }

    private static int skipHexDigits(String sqlString, int pos, int len) {
        while (pos < len) {
            char ch = sqlString.charAt(pos);
            if ((ch < '0' || ch > '9') && !isHexDigit(ch))
                break;
            ++pos;
        }
        return pos;
    }

    private static boolean isHexDigit(char ch) {
        return ch >= 'A' && ch <= 'F' || ch >= 'a' && ch <= 'f';
    }

    /**
     * '+' and '-' are delimiters, so a number may end right before an operator, as "1" does in
     * "1-2". '.' is not a delimiter.
     */
    private static boolean isSqlDelimiter(char ch) {
        switch (ch) {
            case '?':
            case ' ':
            case '\n':
            case '\t':
            case '\r':
            case '(':
            case ')':
            case '+':
            case '-':
            case '*':
            case '/':
            case ':':
            case ';':
            case '<':
            case '>':
            case '=':
            case ',':
            case '&':
            case '%':
            case '|':
                return true;
            default:
                return false;
        }
    }
}
