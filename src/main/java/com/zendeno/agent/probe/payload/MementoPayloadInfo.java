/*
 * Carries an arbitrary memento object and an explicit type code with the payload, overriding the
 * base class getMemento (null) and its empty setMemento.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.api.agent.probe.PayloadInfo;

public class MementoPayloadInfo extends BasePayloadInfo implements PayloadInfo {
    private Object memento;
    private int type;

    public MementoPayloadInfo(Object d, Object memento, int type) {
        super(d);
        this.memento = memento;
        this.type = type;
    }

    public MementoPayloadInfo(ProbeContext2 ic, String title, Object memento, int type) {
        super(ic, title);
        this.memento = memento;
        this.type = type;
    }

    public Object getMemento() {
        return this.memento;
    }

    public void setMemento(Object memento) {
        this.memento = memento;
    }

    public int getType() {
        return this.type;
    }
}
