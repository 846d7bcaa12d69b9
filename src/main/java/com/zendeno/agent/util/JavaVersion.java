/*
 * Detects the running platform and JVM once, at class initialization, from system properties: the
 * operating system, the major Java version, an IBM or OpenJ9 vendor and the native charset. It
 * keeps the results in static finals that small boolean getters return. Built on these values are
 * conversions between strings or file paths and null-terminated byte arrays for native code, plus
 * decoding of native bytes back to strings. The conversions depend on NATIVE_CHARSET, which the
 * static block chooses. It also offers rounded division, throwable formatting, stream copying, and
 * truncating a string so its modified UTF-8 form fits 65535 bytes.
 */
package com.zendeno.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class JavaVersion
{

    /**
     * The lower-cased operating system name.
     */
    public static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    /**
     * Prefix tests on the lower-cased name, so names such as "windows 10" or "mac os x" match. An
     * empty name, from a missing property, matches neither.
     */
    private static final boolean IS_WINDOWS = OS_NAME.startsWith("win");
    private static final boolean IS_MAC = OS_NAME.startsWith("mac");

    /**
     * MAX_UNSIGNED_SHORT is the maximum value of an unsigned short (2^16 - 1).
     */
    public static final int MAX_UNSIGNED_SHORT = 0xFFFF;

    /**
     * Empty when the property is unset. Any value not starting with "1." counts as Java 9 or later
     * below, including an empty one.
     */
    private static final String JAVA_VERSION = System.getProperty("java.version", "");

    /**
     * Java 9 or later?
     */
    private static final boolean IS_JAVA_9_OR_LATER = !JAVA_VERSION.startsWith("1.");

    /**
     * Java 8?
     */
    private static final boolean IS_JAVA_8 = !IS_JAVA_9_OR_LATER && JAVA_VERSION.startsWith("1.8");

    /**
     * Parsed in the static block. For example, "1.8.0_72-ea" gives 8 and "17.0.2" gives 17. A
     * version that cannot be parsed gives 0.
     */
    public static final int JAVA_MAJOR_VERSION;

    private static final boolean IS_IBM_JVM;

    private static final boolean IS_OPENJ9;

    private static final Charset NATIVE_CHARSET;

    static
    {
        String vmVendor = System.getProperty("java.vm.vendor", "").toLowerCase();
        String vendor = System.getProperty("java.vendor", "").toLowerCase();

        IS_OPENJ9 = vmVendor.contains("openj9") || vendor.contains("openj9");
        // OpenJ9 also counts as an IBM JVM, so isIbmJvm() is true whenever isOpenJ9() is.
        IS_IBM_JVM = vmVendor.contains("ibm") || vendor.contains("ibm") || IS_OPENJ9;


        String version = JAVA_VERSION;
        if (version.startsWith("1."))
        {
            // Removing the legacy "1." prefix turns "1.8.0_72-ea" into "8.0_72-ea", so the major
            // number comes first in both numbering schemes.
            version = version.substring(2);
        }
        // Allow these formats:
        // 1.8.0_72-ea
        // 9-ea
        // 9
        // 9.0.1
        int dotPos = version.indexOf('.');
        if (dotPos > -1)
        {
            // Keeps only the text before the first dot: "8.0_72-ea" becomes "8" and "9.0.1"
            // becomes "9".
            version = version.substring(0, dotPos);
        }
        dotPos = version.indexOf('-');
        if (dotPos > -1)
        {
            // Strips a suffix such as "-ea" when no dot came before it, so "9-ea" becomes "9".
            version = version.substring(0, dotPos);
        }
        // an unparsable version yields 0
        int majorVersion;
        try
        {
            majorVersion = Integer.parseInt(version);
        }
        catch (NumberFormatException ex)
        {
            majorVersion = 0;
        }

        JAVA_MAJOR_VERSION = majorVersion;

        // Tries sun.jnu.encoding first, then native.encoding, and falls back to the JVM default
        // charset only if neither names a supported charset, so NATIVE_CHARSET is never null.
        Charset encoding = lookupCharset("sun.jnu.encoding");
        if (encoding == null)
        {
            encoding = lookupCharset("native.encoding");
        }
        if (encoding == null)
        {
            encoding = Charset.defaultCharset();
        }
        NATIVE_CHARSET = encoding;
    }


    /**
     * Returns null both when the property is unset and when Charset.forName rejects the name as
     * illegal or unsupported, so the caller moves on to the next candidate.
     */
    private static Charset lookupCharset(String property)
    {
        String encodingName = System.getProperty(property);
        if (encodingName != null)
        {
            try
            {
                return Charset.forName(encodingName);
            }
            catch (Exception e)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Converts a string to bytes according to the native code page.
     */
    public static byte[] toNativeBytes(String s)
    {
        // Encodes with the charset chosen at class initialization, not with whatever the platform
        // default charset is.
        ByteBuffer buffer = NATIVE_CHARSET.encode(s);
        return Arrays.copyOf(buffer.array(), buffer.limit());
    }

    /**
     * Converts a Java string to a null-terminated byte array.
     */
    public static byte[] toNullTerminatedBytes(String string, boolean isWinWide)
    {
        // A null string gives null, not a lone terminator.
        if (string == null)
        {
            return null;
        }
        // The wide form is used only on Windows and only when the caller asks for it; elsewhere
        // isWinWide is ignored. The '\0' is appended before encoding, so in UTF-16LE the
        // terminator takes two bytes, and "ab" becomes six bytes.
        if (IS_WINDOWS && isWinWide)
        {
            try
            {
                return (string + '\0').getBytes("UTF-16LE");
            }
            catch (UnsupportedEncodingException exception)
            {
                exception.printStackTrace();
                // Two zero bytes form exactly one wide terminator, which is an empty wide string.
                return new byte[2];
            }
        }
        else
        {
            return toNativeBytes(string + '\0');
        }
    }

    /**
     * Converts a string array to an array of null-terminated byte arrays.
     */
    public static byte[][] toNullTerminatedBytesArray(String[] strings, boolean isWinWide)
    {
        // Each element is converted on its own, so a null entry gives a null row. A null array
        // throws NullPointerException.
        byte[][] result = new byte[strings.length][];
        for (int i = 0; i < strings.length; i++)
        {
            result[i] = toNullTerminatedBytes(strings[i], isWinWide);
        }
        return result;
    }

    /**
     * Converts a file to a null-terminated byte array.
     */
    public static byte[] fileToNullTerminatedBytes(File file, boolean isWinWide)
    {
        if (file == null)
        {
            return null;
        }
        // Uses the absolute path, so a relative file is first resolved against the current working
        // directory.
        return toNullTerminatedBytes(file.getAbsolutePath(), isWinWide);
    }

    /**
     * Converts an array of native bytes (without null-termination) to a Java
     * string.
     */
    public static String bytesToString(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        // Decodes the whole array without searching for a terminator, so a trailing zero byte
        // becomes a NUL char in the result.
        return decodeNative(bytes, 0, bytes.length);
    }

    /**
     * Decodes a byte array as UTF-16LE on Windows and with the default charset elsewhere.
     */
    public static String decodeNative(byte[] bytes, int offset, int length)
    {
        if (bytes == null)
        {
            return null;
        }
        else if (IS_WINDOWS)
        {
            try
            {
                // On Windows the bytes are always read as UTF-16LE, whatever isWinWide was used
                // for encoding. offset and length count bytes, two per char.
                return new String(bytes, offset, length, "UTF-16LE");
            }
            catch (UnsupportedEncodingException exception)
            {
                exception.printStackTrace();
                return "";
            }
        }
        else
        {
            // Outside Windows the range is decoded with the platform default charset.
            return new String(bytes, offset, length);
        }
    }

    /**
     * Divides an int, rounding half up; a positive dividend never yields 0.
     */
    public static int divideRounded(int dividend, int divisor)
    {
        // Integer division truncates first. For 7 / 2 the result is 3, then the remainder 1
        // reaches 2 - 2 / 2 = 1, so it rounds up to 4. A zero divisor throws ArithmeticException here.
        int value = dividend / divisor;
        // Positive dividends that truncate to 0 are returned as 1 before any rounding: 1 / 5 gives
        // 1.
        if (value == 0 && dividend > 0)
        {
            return 1;
        }
        // The divisor > 1 test leaves a divisor of 1 or less without rounding. Example: 10 / 4
        // gives 2 with remainder 2 >= 4 - 2, so the result is 3.
        if (divisor > 1 && dividend % divisor >= divisor - divisor / 2)
        {
            value++;
        }
        return value;
    }

    /**
     * Divides a long, rounding half up; a positive dividend never yields 0.
     */
    public static long divideRoundedLong(long dividend, long divisor)
    {
        // Uses the same steps as divideRounded on long values, so operands beyond the int range
        // work.
        long value = dividend / divisor;
        if (value == 0 && dividend > 0)
        {
            return 1;
        }
        if (divisor > 1 && dividend % divisor >= divisor - divisor / 2)
        {
            value++;
        }
        return value;
    }

    /**
     * Writes the header, then the throwable's toString, then one line per stack frame of t itself,
     * each ending in a newline. Causes are not included, and t must not be null.
     */
    public static String formatThrowable(String header, Throwable t)
    {
        StringBuilder builder = new StringBuilder();
        if (header != null)
        {
            builder.append(header).append(": ");
        }
        builder.append(t.toString()).append("\n");
        StackTraceElement[] stackTrace = t.getStackTrace();
        for (StackTraceElement element : stackTrace)
        {
            builder.append(element).append("\n");
        }
        // Caps the text at 32000 chars, which can cut the last frame in the middle of a line.
        if (builder.length() > 32000)
        {
            builder.setLength(32000);
        }
        return builder.toString();
    }

    public static byte[] readStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The DataOutputStream exists only to meet copyStream's DataOutput parameter, and closing
        // it flushes into bout. The input stream is read to its end but left open.
        DataOutputStream dataout = new DataOutputStream(bout);

        copyStream(in, dataout);

        dataout.close();

        return bout.toByteArray();
    }

    /**
     * Copies all the data from the given stream to the given output.
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream in, DataOutput out) throws IOException
    {
        // One 32 KB buffer is reused for every read. The count is a long, so copies beyond 2 GB do
        // not overflow.
        byte[] b = new byte[32768];
        int l;
        long count = 0L;
        // Loops until read returns -1 at end of stream. A read that returns 0 simply writes
        // nothing.
        while ((l = in.read(b)) != -1)
        {
            out.write(b, 0, l);
            count += l;
        }
        return count;
    }


    public static String truncateUtf8(String s)
    {
        // Cuts s so that its modified UTF-8 form fits the 65535-byte limit that
        // DataOutput.writeUTF enforces. A string already within the limit comes back at full
        // length.
        return s.substring(0, utf8PrefixLength(s));
    }


    /**
     * Returns the length of the longest prefix that a given string has whose encoded length
     * does not exceed 2^16 - 1. This means that the method works with the UTF-8 representation
     * of the string when deciding where the prefix ends, but works with Java chars
     * for the Java string index.
     */
    private static int utf8PrefixLength(String s)
    {
        int index;

        // Modified UTF-8 encoding scheme:
        //  1-byte  encoding : 0000 0001          - 0000 007F
        //  2-bytes encoding : 0000 0000, 0000 0080 - 0000 07FF
        //  3-bytes encoding : 0000 0800          - 0000 FFFF
        int sz = 0;
        int n = s.length();
        // sz adds up the encoded bytes char by char, and the char that pushes it over 65535 is
        // left out. With 65536 ASCII chars, index 65535 brings sz to 65536, the loop breaks, and
        // 65535 is returned. If no char overflows, index ends equal to n.
        for (index = 0; index < n; index++)
        {
            char ch = s.charAt(index);

            // Char 0 falls into the 2-byte branch, as in modified UTF-8. Each char of a surrogate
            // pair counts 3 bytes on its own.
            if ((ch >= 0x0001) && (ch <= 0x007F))
            {
                sz += 1;
            }
            else if (ch > 0x07FF)
            {
                sz += 3;
            }
            else
            {
                sz += 2;
            }

            if (sz > MAX_UNSIGNED_SHORT)
            {
                break;
            }
        }

        return index;
    }


    public static boolean isJava9OrLater()
    {
        return IS_JAVA_9_OR_LATER;
    }

    public static boolean isWindows()
    {
        return IS_WINDOWS;
    }

    public static boolean isIbmJvm()
    {
        return IS_IBM_JVM;
    }

    public static boolean isOpenJ9()
    {
        return IS_OPENJ9;
    }

    public static boolean isJava8()
    {
        return IS_JAVA_8;
    }

    public static boolean isJava8OrLater()
    {
        // True for Java 8 and for every version counted as 9 or later; false for 1.7 and older.
        return IS_JAVA_8 || IS_JAVA_9_OR_LATER;
    }

    public static boolean isMac()
    {
        return IS_MAC;
    }

    /**
     * True on every system but Windows.
     */
    public static boolean isUnix()
    {
        return !IS_WINDOWS;
    }

    public static boolean isLinux()
    {
        return OS_NAME.startsWith("linux");
    }

    /**
     * Whether the native library measures the process and system CPU times: on Windows, Linux and
     * macOS. Elsewhere the CPU load comes from the management beans.
     */
    public static boolean supportsCpuLoad()
    {
        return IS_WINDOWS || IS_MAC || isLinux();
    }

    /**
     * Whether the OpenJ9 class that writes heap dumps on request is present.
     */
    public static boolean hasDiagnosticUtils()
    {
        try
        {
            Class.forName("openj9.internal.tools.attach.target.DiagnosticUtils");
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Whether sun.net.www.http.HttpClient has the factory New(URL, Proxy, int, boolean,
     * HttpURLConnection) as a Java 8 or later JVM has it.
     */
    public static boolean hasCurrentUrlClient()
    {
        return JAVA_MAJOR_VERSION >= 8;
    }

    /**
     * Whether an older JVM has that factory from an update.
     */
    public static boolean hasBackportedUrlClient()
    {
        if (JAVA_MAJOR_VERSION >= 8)
        {
            return false;
        }
        try
        {
            Class.forName("sun.net.www.http.HttpClient").getDeclaredMethod("New", java.net.URL.class, java.net.Proxy.class,
                    int.class, boolean.class, Class.forName("sun.net.www.protocol.http.HttpURLConnection"));
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

}
