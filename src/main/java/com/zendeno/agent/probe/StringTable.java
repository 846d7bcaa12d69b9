/*
 * Static text lookup: translate returns the translation registered for a text, or the text itself
 * when there is none, and register replaces any earlier translation.
 */
package com.zendeno.agent.probe;

import java.util.HashMap;
import java.util.Map;

public class StringTable
{
  private static Map<String, String> translations = new HashMap();

  public static String translate(String text) {
    String translation = translations.get(text);

    return translation != null ? translation : text;
  }

  public static void register(String text, String translation) {
    translations.put(text, translation);
  }

  private StringTable() {
  }
}
