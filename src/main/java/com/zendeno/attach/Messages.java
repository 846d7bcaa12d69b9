package com.zendeno.attach;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the command-line tools, from the resource com/zendeno/attach/messages.properties.
 * Texts with arguments are java.text.MessageFormat patterns; an argument may carry a note for translators,
 * {@code {0,comment:what it is}}, which is not part of the output.
 */
public class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zendeno.attach.messages");

    /**
     * @return the text for the key, formatted with the arguments if there are any
     */
    public static String getString(String key, Object... args) {
        return format(lookup(key, key), args);
    }

    public static String getStringOrDefault(String key, String defaultText) {
        return lookup(key, defaultText);
    }

    /**
     * @return the pattern for the key, or the default pattern if the key has no text
     */
    public static Pattern getFormatOrDefault(String key, String defaultPattern) {
        return new Pattern(lookup(key, defaultPattern));
    }

    /** A text with arguments. */
    public static final class Pattern {
        private final String pattern;

        private Pattern(String pattern) {
            this.pattern = pattern;
        }

        public String format(Object... args) {
            return new MessageFormat(stripComments(pattern)).format(args);
        }
    }

    private static String lookup(String key, String defaultText) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return defaultText;
        }
    }

    private static String format(String text, Object[] args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return new MessageFormat(stripComments(text)).format(args);
    }

    private static String stripComments(String pattern) {
        return pattern.replaceAll("\\{(\\d+),comment:[^}]*}", "{$1}");
    }
}
