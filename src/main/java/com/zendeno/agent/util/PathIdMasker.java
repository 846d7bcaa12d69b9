package com.zendeno.agent.util;

public class PathIdMasker {

    public static final String NUMERIC_ID_PLACEHOLDER = System.getProperty("zendeno.numericIdPlaceholder", "<id>");

    /**
     * Appends the path segments of urlPath with the 1-based numbers from localPathSegments to remotePathSegments
     * (inclusive) to localPath, separated by '/'. Empty segments are skipped.
     * If requireVariableSegments is true, non-empty segments that consist only of digits are replaced with variableName.
     * If asSuffix is true, a '/' is also written before the first appended segment.
     */
    public static void maskPathSegments(StringBuilder localPath, String urlPath, int localPathSegments, int remotePathSegments, boolean requireVariableSegments, String variableName, boolean asSuffix) {
        int segmentCount = 1;
        int segmentStart = -1;
        int segmentEnd;
        boolean appendVerbatim = !requireVariableSegments;
        char ch;
        int len = urlPath.length();
        for (int pos = 0; pos < len; pos++) {
            ch = urlPath.charAt(pos);
            if (ch == '/') {
                // end of segment
                if (segmentStart > -1) {
                    if (segmentCount >= localPathSegments && segmentCount <= remotePathSegments) {
                        segmentEnd = pos;
                        appendSegment(localPath, urlPath, asSuffix, segmentStart, segmentEnd, appendVerbatim, variableName);
                        asSuffix = true;
                    }
                    segmentCount++;
                    segmentStart = -1;
                }
                appendVerbatim = !requireVariableSegments;
            } else {
                // in segment
                if (segmentStart == -1) {
                    segmentStart = pos;
                }
                if (!appendVerbatim) {
                    appendVerbatim = !(ch >= '0' && ch <= '9');
                }
            }
        }
        if (segmentStart > -1) {
            // end of URL
            if (segmentCount >= localPathSegments && segmentCount <= remotePathSegments) {
                appendSegment(localPath, urlPath, asSuffix, segmentStart, /* segmentEnd */ len, appendVerbatim, variableName);
            }
        }
    }

    private static void appendSegment(StringBuilder localPath, String urlPath, boolean asSuffix, int segmentStart, int segmentEnd, boolean appendVerbatim, String variableName) {
        if (asSuffix) {
            localPath.append('/');
        }
        if (appendVerbatim) {
            localPath.append(urlPath, segmentStart, segmentEnd);
        } else {
            if (segmentStart != segmentEnd) {
                localPath.append(variableName);
            }
        }
    }

}
