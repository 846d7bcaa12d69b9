/*
 * Holds one boolean that is read and written as a single byte through the action streams; the
 * version is ignored.
 */
package com.zendeno.agent.io;

import java.io.IOException;

public class BooleanField implements Serializable{

  private boolean value;

  public void setValue(boolean value) {
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }

  public void read(ActionInputStream ais, int version) throws IOException {
    value = ais.readBoolean();
  }

  public void write(ActionOutputStream aos, int version) throws IOException {
    aos.writeBoolean(value);
  }
}
