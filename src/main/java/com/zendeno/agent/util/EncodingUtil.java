/*
 * Text encoding of binary data held in the session file: the compiledScripts element carries the
 * gzipped class files of the session's scripts as Base64 text, which may be broken into lines.
 */
package com.zendeno.agent.util;

import java.util.Base64;

public class EncodingUtil {
    /**
     * @return the bytes encoded in the text, or null if it is not valid Base64
     */
    public static byte[] decode(String text) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
