package com.zendeno.agent.probe;

import java.util.HashMap;
import java.util.Map;

public class StringTable
{
  private static Map<String, String> translations = new HashMap();

  public static String translate(String paramString) {
    String str = translations.get(paramString);

    return str != null ? str : paramString;
  }

  public static void register(String paramString1, String paramString2) {
    translations.put(paramString1, paramString2);
  }

  private StringTable() {
  }
}
