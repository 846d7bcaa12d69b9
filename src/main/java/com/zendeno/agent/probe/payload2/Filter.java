/*
 * Exposes the pattern text that a filter matches names against.
 */
package com.zendeno.agent.probe.payload2;

public interface Filter {
  String getPattern();
}
