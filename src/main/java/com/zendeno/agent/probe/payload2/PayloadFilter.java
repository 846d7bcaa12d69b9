/*
 * Decides whether a name or probe passes a user filter made of a pattern, a match type, case
 * sensitivity and an exclude flag. compile() builds the matcher and must run before accepts or
 * matchesProbe, since the matcher starts as null. matchesProbe remembers each decision by probe
 * id, while accepts evaluates every call afresh. writeFilter writes the settings to a DataOutput,
 * writing DEFAULT_FILTER when given null.
 */
package com.zendeno.agent.probe.payload2;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.util.WildcardMatch;
import com.zendeno.agent.util.collections.primitive.ArrayFilterDecisionCache;
import com.zendeno.agent.util.collections.primitive.FilterDecisionCache;

import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayloadFilter implements Filter {
  /**
   * Has a null pattern, so writing it produces a single false.
   */
  public static final PayloadFilter DEFAULT_FILTER = new PayloadFilter(null, true, MatchType.EQUALS, true);

  /**
   * CACHE_UNKNOWN (0) is read as no decision stored for that probe id.
   */
  private static final int CACHE_UNKNOWN = 0;
  private static final int CACHE_ACCEPTED = 1;
  private static final int CACHE_REJECTED = 2;

  private final String pattern;
  private final boolean exclude;
  private final boolean caseSensitive;
  private final MatchType matchType;
  /**
   * transient keeps the cache and the matcher out of Java serialization of the filter.
   */
  private transient FilterDecisionCache decisionCache = new ArrayFilterDecisionCache();
  private transient FilterMatcher matcher;

  public PayloadFilter(String pattern, boolean caseSensitive, MatchType matchType, boolean exclude) {
    this.pattern = pattern;
    this.caseSensitive = caseSensitive;
    this.matchType = matchType;
    this.exclude = exclude;
  }

  public String getPattern() {
    return pattern;
  }

  /**
   * Format: a presence boolean, then, only when the pattern is non-empty, UTF pattern, case flag,
   * match code and exclude flag. A null pattern and an empty pattern are written the same way, and
   * a null match type is written as the CONTAINS code.
   */
  private void writeFields(DataOutput output) throws IOException {
    if (pattern == null || pattern.length() == 0) {
      output.writeBoolean(false);
    }
    else {
      output.writeBoolean(true);
      output.writeUTF(pattern);
      output.writeBoolean(caseSensitive);
      output.writeInt(matchType != null ? matchType.getCode() : MatchType.CONTAINS.getCode());
      output.writeBoolean(exclude);
    }
  }

  public static void writeFilter(DataOutput dos, PayloadFilter filter) throws IOException {
    if (filter != null) filter.writeFields(dos);
    else DEFAULT_FILTER.writeFields(dos);
  }

  public static boolean matchesProbe(PayloadFilter filter, ProbeDescriptor probeDescriptor) {
    // A missing filter or a missing descriptor lets the probe through.
    return probeDescriptor == null || filter == null || filter.acceptsCached(probeDescriptor.getId(), probeDescriptor.getName(), true);
  }

  public boolean accepts(String name) {
    // Probe id 0 is passed but not used, because the cache is off.
    return acceptsCached(0, name, false);
  }

  private boolean acceptsCached(int probeId, String name, boolean useCache) {
    int cachedResult = useCache ? decisionCache.get(probeId) : CACHE_UNKNOWN;
    if (cachedResult == CACHE_UNKNOWN) {
      // A null name always ends up rejected. With exclude set, result starts true and is then
      // negated to false. Without exclude, it stays false.
      boolean result = name != null ? matcher.matches(name) : exclude;
      if (exclude) result = !result;
      // The cached decision is keyed by probe id only, so later calls with the same id return it
      // regardless of the name passed.
      if (useCache) decisionCache.put(probeId, result ? CACHE_ACCEPTED : CACHE_REJECTED);
      return result;
    }
    else {
      return cachedResult == CACHE_ACCEPTED;
    }
  }

  /**
   * Any failure while building the matcher falls back to NeverMatcher. Examples are an invalid
   * regex, or a null pattern with CONTAINS or REGEXP. After such a failure, an exclude filter
   * accepts every non-null name and an include filter rejects everything. The method returns this,
   * so a new filter can be compiled in the same expression.
   */
  public PayloadFilter compile() {
    try {
      matcher = createMatcher();
    }
    catch (Throwable t) {
      if (Boolean.getBoolean("zendeno.debugPayloadFilter")) t.printStackTrace();
      matcher = new NeverMatcher(pattern, caseSensitive);
    }
    return this;
  }

  private FilterMatcher createMatcher() {
    // A null matchType makes this switch throw NullPointerException, which compile catches.
    switch (matchType) {
      case CONTAINS:
        return new ContainsMatcher(pattern, caseSensitive);
      case STARTS_WITH:
        return new StartsWithMatcher(pattern, caseSensitive);
      case ENDS_WITH:
        return new EndsWithMatcher(pattern, caseSensitive);
      case EQUALS:
        return new EqualsMatcher(pattern, caseSensitive);
      case WILDCARD:
        return new WildcardMatcher(pattern, caseSensitive);
      case REGEXP:
        return new RegexMatcher(pattern, caseSensitive);
    }
    return new EqualsMatcher(pattern, caseSensitive);
  }

  public String toString() {
    return "PayloadViewFilter{" +
        "payloadFilterType=" + matchType +
        ", caseSensitive=" + caseSensitive +
        ", exclude=" + exclude +
        ", pattern='" + pattern + '\'' +
        '}';
  }

  /**
   * Uses the same null-or-empty test that writeFields uses to write a lone false.
   */
  public boolean isEmpty() {
    return getPattern() == null || getPattern().length() == 0;
  }

  private static abstract class FilterMatcher {
    protected final String pattern;
    protected final boolean caseSensitive;

    protected FilterMatcher(String pattern, boolean caseSensitive) {
      this.pattern = pattern;
      this.caseSensitive = caseSensitive;
    }

    public abstract boolean matches(String value);
  }

  private static class StartsWithMatcher extends FilterMatcher {

    public StartsWithMatcher(String pattern, boolean caseSensitive) {
      super(pattern, caseSensitive);
    }

    public boolean matches(String value) {
      if (!caseSensitive) {
        int len = pattern.length();
        // The length check keeps regionMatches from comparing past the end of value.
        return value.length() >= len && value.regionMatches(true, 0, pattern, 0, len);
      }
      else {
        return value.startsWith(pattern);
      }
    }
  }

  private static class EndsWithMatcher extends FilterMatcher {

    public EndsWithMatcher(String pattern, boolean caseSensitive) {
      super(pattern, caseSensitive);
    }

    public boolean matches(String value) {
      if (!caseSensitive) {
        int len = pattern.length();
        int valueLen = value.length();
        // Compares the tail of value. Example: "Report.PDF" (length 10) against ".pdf" (length 4)
        // starts at offset 6 and matches when case is ignored.
        return valueLen >= len && value.regionMatches(true, valueLen - len, pattern, 0, len);
      }
      else {
        return value.endsWith(pattern);
      }
    }

  }

  private static class ContainsMatcher extends FilterMatcher {

    public ContainsMatcher(String pattern, boolean caseSensitive) {
      // The pattern is lower-cased once here, and each value is lower-cased per call.
      super(caseSensitive ? pattern : pattern.toLowerCase(), caseSensitive);
    }

    public boolean matches(String value) {
      if (!caseSensitive) {
        value = value.toLowerCase();
      }
      return value.contains(pattern);
    }
  }

  private static class EqualsMatcher extends FilterMatcher {

    public EqualsMatcher(String pattern, boolean caseSensitive) {
      super(pattern, caseSensitive);
    }

    public boolean matches(String value) {
      if (!caseSensitive) {
        return value.equalsIgnoreCase(pattern);
      }
      else {
        return value.equals(pattern);
      }
    }
  }

  private static class WildcardMatcher extends FilterMatcher {
    private WildcardMatch.MatchOptions options;

    public WildcardMatcher(String pattern, boolean caseSensitive) {
      super(pattern, caseSensitive);
      this.options = new WildcardMatch.MatchOptions(caseSensitive, false);
    }

    public boolean matches(String value) {
      return WildcardMatch.matchesWithOptions(pattern, value, options);
    }
  }

  private static class RegexMatcher extends FilterMatcher {
    private final Matcher matcher;

    public RegexMatcher(String pattern, boolean caseSensitive) {
      super(pattern, caseSensitive);
      // Adds lazy wildcards unless the pattern is anchored, so matches() behaves like a search.
      // Example: "abc" becomes ".*?abc.*?" and matches "xabcy". Only the local variable changes,
      // so the pattern field keeps the original text.
      if (!pattern.startsWith("^")) pattern = ".*?" + pattern;
      if (!pattern.endsWith("$")) pattern += ".*?";
      // One Matcher is built here and reused through reset on each call.
      this.matcher = Pattern.compile(pattern, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE).matcher("");
    }

    public boolean matches(String value) {
      return matcher.reset(value).matches();
    }
  }

  private static class NeverMatcher extends FilterMatcher {

    public NeverMatcher(String pattern, boolean caseSensitive) {
      super(pattern, caseSensitive);
    }

    /**
     * Installed by compile when building the real matcher fails.
     */
    public boolean matches(String value) {
      return false;
    }
  }
}
