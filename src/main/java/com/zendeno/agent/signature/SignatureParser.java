/*
 * Walks a generic signature string once from left to right and reports each piece to a
 * SignatureVisitor. parse handles a whole class or method signature: an optional <...> block of
 * formal type parameters, then either a parenthesised parameter list with return and ^-prefixed
 * exception types, or a superclass followed by interfaces. parseTypeAt reads one type starting at
 * a given index and reports it to the visitor the caller obtained for it. It recurses for arrays
 * and type arguments and returns the index just past the type, which the callers pass into their
 * next step.
 */
package com.zendeno.agent.signature;

public class SignatureParser {
    private final String signature;

    public SignatureParser(String signature) {
        this.signature = signature;
    }

    /**
     * The signature must be non-empty and well formed: charAt(0) on an empty string throws
     * StringIndexOutOfBoundsException, and a truncated signature fails the same way inside the
     * loops.
     */
    public void parse(SignatureVisitor v) {
        int pos;

        String signature = this.signature;
        int len = signature.length();

        if (signature.charAt(0) == '<') {
            // Starting at 2 sets up the loop invariant that pos sits one past the first character
            // of the next parameter name, which is why the name is cut from pos - 1; later
            // iterations reach that state because the interface-bound loop consumes one character
            // past the last bound.
            pos = 2;

            char ch;

            // Example: for <K:Ljava/lang/Object;V::Ljava/lang/Runnable;>, the first pass cuts K
            // and parses the Object class bound, then reads V, which is not ':', so the loop
            // repeats with pos just past V.
            do {
                int end = signature.indexOf(':', pos);
                v.visitFormalTypeParameter(signature.substring(pos - 1, end));
                pos = end + 1;

                // A class bound may be absent, as in V::..., where the character after the first
                // colon is another colon and only interface bounds follow.
                ch = signature.charAt(pos);
                if (ch == 'L' || ch == '[' || ch == 'T') {
                    pos = parseTypeAt(signature, pos, v.visitClassBound());
                }

                // interface bounds
                while ((ch = signature.charAt(pos++)) == ':') {
                    pos = parseTypeAt(signature, pos, v.visitInterfaceBound());
                }
            } while (ch != '>');
        } else {
            pos = 0;
        }

        if (signature.charAt(pos) == '(') {
            pos++;

            while (signature.charAt(pos) != ')') {
                pos = parseTypeAt(signature, pos, v.visitParameterType());
            }

            // pos + 1 steps over the closing ')'.
            pos = parseTypeAt(signature, pos + 1, v.visitReturnType());

            while (pos < len) {
                // pos + 1 steps over the '^' that introduces each exception type; the loop runs
                // until the string is consumed.
                pos = parseTypeAt(signature, pos + 1, v.visitExceptionType());
            }
        } else {
            // class type
            pos = parseTypeAt(signature, pos, v.visitSuperclass());

            // Every type after the superclass is reported as an interface, up to the end of the
            // string.
            while (pos < len) {
                pos = parseTypeAt(signature, pos, v.visitInterface());
            }
        }
    }

    /**
     * Parses the stored string as one type from index 0; any characters after that type are
     * ignored.
     */
    public void parseType(SignatureVisitor v) {
        parseTypeAt(signature, 0, v);
    }

    private static int parseTypeAt(String signature, int pos, SignatureVisitor v) {
        char ch = signature.charAt(pos++);

        switch (ch) {
            case 'B':
            case 'C':
            case 'D':
            case 'F':
            case 'I':
            case 'J':
            case 'S':
            case 'V':
            case 'Z':
                // Primitive descriptors and V are one character, so the index right after it is
                // returned.
                v.visitBaseType(ch);
                return pos;

            case '[':
                return parseTypeAt(signature, pos, v.visitArrayType());

            case 'T':
                // The type variable name runs to the next ';', and the returned index skips that
                // ';'.
                int end = signature.indexOf(';', pos);
                v.visitTypeVariable(signature.substring(pos, end));
                return end + 1;

            case 'L':
                int start = pos;
                // visited records that the current name segment was already reported when its '<'
                // was seen, so the following '.' or ';' does not report it again; inner becomes
                // true after the first '.', which switches to visitInnerClassType.
                boolean visited = false;
                boolean inner = false;

                // Example: Ljava/util/Map<TK;TV;>.Entry; reports class java/util/Map, two exact
                // type arguments, inner type Entry, then visitEnd once at the final ';'.
                while (true) {
                    ch = signature.charAt(pos++);
                    if (ch == '.' || ch == ';') {
                        if (!visited) {
                            String name = signature.substring(start, pos - 1);
                            if (inner) {
                                v.visitInnerClassType(name);
                            } else {
                                v.visitClassType(name);
                            }
                        }
                        if (ch == ';') {
                            v.visitEnd();
                            break;
                        }
                        start = pos;
                        visited = false;
                        inner = true;
                        continue;
                    }

                    if (ch == '<') {
                        String name = signature.substring(start, pos - 1);
                        if (inner) {
                            v.visitInnerClassType(name);
                        } else {
                            v.visitClassType(name);
                        }
                        visited = true;
                        // The argument loop stops at '>' without consuming it; the next pass of
                        // the outer loop reads that '>', which matches none of the tests and is
                        // skipped.
                        while ((ch = signature.charAt(pos)) != '>') {
                            switch (ch) {
                                case '*':
                                    ++pos;
                                    // '*' carries no type, so only the index moves.
                                    v.visitUnboundedTypeArgument();
                                    break;

                                case '+':
                                case '-':
                                    pos = parseTypeAt(signature, pos + 1, v.visitTypeArgument(ch));
                                    break;

                                default:
                                    // An argument with no wildcard prefix is reported with '=' and
                                    // parsed from its own first character.
                                    pos = parseTypeAt(signature, pos, v.visitTypeArgument('='));
                                    break;
                            }
                        }
                    }
                }
                return pos;

            default:
                // Any other leading character, including one left over from a malformed signature,
                // ends parsing with this exception.
                throw new IllegalArgumentException();
        }
    }
}
