/*
 * Common view over a control object: its info and its id.
 */
package com.zendeno.agent.probe.structures;

public interface ControlObjectView {
    ControlObjectInfo getInfo();

    int getId();

}
