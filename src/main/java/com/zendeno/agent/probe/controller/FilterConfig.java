/*
 * Holds a filter probe's configuration: a list of integer ids plus two boolean flags, both false
 * by default. It can be written and read through the generic element helpers of
 * ProbeConfiguration, or loaded from a parsed XMLElement tree. Both read paths replace the id
 * list, and each keeps a flag's current value when its attribute is absent.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

public class FilterConfig extends ProbeConfiguration {
  private static final String ID_KEY = "id";
  private static final String VALUE_KEY = "value";
  private static final String KOTLIN_FILTERED_KEY = "kotlinFiltered";
  public static final boolean DEFAULT_KOTLIN_FILTERED = false;
  private static final String EXECUTOR_FILTERED_KEY = "executorFiltered";

  public static final boolean DEFAULT_EXECUTOR_FILTERED = false;
  private boolean kotlinFiltered = DEFAULT_KOTLIN_FILTERED;
  private boolean executorFiltered = DEFAULT_EXECUTOR_FILTERED;
  private List<Integer> ids = new ArrayList();

  public FilterConfig() {}

  public List<Integer> getIds() {
    return this.ids;
  }

  public void setIds(List<Integer> ids) {
    // Rejects null so writeTo can iterate the list without a null check.
    Objects.requireNonNull(ids);

    this.ids = ids;
  }

  public boolean isKotlinFiltered() {
    return kotlinFiltered;
  }

  public void setKotlinFiltered(boolean kotlinFiltered) {
    this.kotlinFiltered = kotlinFiltered;
  }

  public boolean isExecutorFiltered() {
    return executorFiltered;
  }

  public void setExecutorFiltered(boolean executorFiltered) {
    this.executorFiltered = executorFiltered;
  }

  @Override
  public void writeTo(Object parent) {
    for (Integer id : ids) {
      Object child = newElement("id");

      setAttribute(child, "value", String.valueOf(id));

      addContent(parent, child);
    }

    setBooleanAttribute(parent, "kotlinFiltered", this.kotlinFiltered, false);

    setBooleanAttribute(parent, "executorFiltered", this.executorFiltered, false);
  }

  @Override
  public void readFrom(Object parent) {
    List children = getChildrenByName(parent, "id");

    // A fresh list is built, so ids from an earlier read are discarded rather than merged, and a
    // list passed to setIds is not modified.
    ids = new ArrayList();

    for (Object child : children) {
      // An id child whose value does not parse as an integer is skipped; for example, values "3",
      // "x", "5" yield [3, 5].
      try {
        ids.add(Integer.valueOf(Integer.parseInt(getStringAttribute(child, "value", ""))));
      } catch (NumberFormatException e) {
      }
    }

    kotlinFiltered = getBooleanAttribute(parent, "kotlinFiltered", kotlinFiltered);

    executorFiltered = getBooleanAttribute(parent, "executorFiltered", executorFiltered);
  }

  @Override
  public void loadFrom(XMLElement parent) throws IOException {
    // The superclass loads its own settings first, and the id list and flags are then read from
    // the same element.
    super.loadFrom(parent);

    Vector children = parent.getChildren();
    ids = new ArrayList();
    for (int i = 0; i < children.size(); i++) {
      XMLElement descriptor = (XMLElement) children.get(i);
      // Only direct children named id, compared case-insensitively, contribute ids; other child
      // elements are ignored here.
      if (!descriptor.getName().equalsIgnoreCase("id")) continue;
      try {
        ids.add(Integer.valueOf(Integer.parseInt(descriptor.getStringAttribute("value"))));
      } catch (NumberFormatException e) {
      }
    }
    kotlinFiltered = parent.getBooleanAttribute("kotlinFiltered", kotlinFiltered);
    executorFiltered = parent.getBooleanAttribute("executorFiltered", executorFiltered);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if ((o == null) || (getClass() != o.getClass())) return false;

    FilterConfig that = (FilterConfig) o;

    if (!Objects.equals(ids, that.ids)) return false;
    if (kotlinFiltered != that.kotlinFiltered) return false;
    if (executorFiltered != that.executorFiltered) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Only the two flags feed the hash; equal configs still hash equally because equals also
    // requires equal flags.
    int result = (kotlinFiltered ? 1 : 0);
    result = 31 * result + (executorFiltered ? 1 : 0);
    return result;
  }
}
