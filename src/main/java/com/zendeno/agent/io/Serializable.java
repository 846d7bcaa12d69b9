/*
 * Contract for objects that read and write themselves in a given format version.
 */
package com.zendeno.agent.io;

import java.io.IOException;

/**
 * A Serializable type.
 */
public interface Serializable {
  void read(ActionInputStream ais, int version) throws IOException;
  void write(ActionOutputStream aos, int version) throws IOException;
}
