/*
 * Lightweight view that holds a ControlObjectInfo, returns it from getInfo and delegates getId to
 * it.
 */
package com.zendeno.agent.probe.structures;

public class ControlObjectRef implements ControlObjectView {
    private final ControlObjectInfo controlObject;

    public ControlObjectRef(ControlObjectInfo controlObject) {
        this.controlObject = controlObject;
    }

    public ControlObjectInfo getInfo() {
        return controlObject;
    }

    public int getId() {
        return controlObject.getId();
    }

}
