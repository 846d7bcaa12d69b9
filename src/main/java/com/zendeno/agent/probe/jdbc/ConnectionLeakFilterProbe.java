/*
 * Loads payload events as PayloadListProbe does and then drops those tied to Derby classes, unless
 * the system property zendeno.dontFilterConnectionLeaks is true.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.util.collections.primitive.ThreadIdMapper;

import java.io.IOException;
import java.util.Iterator;

public class ConnectionLeakFilterProbe extends PayloadListProbe {

    /**
     * Read once when the class initializes; setting the property later has no effect.
     */
    private static final boolean dontFilterConnectionLeaks = Boolean.getBoolean("zendeno.dontFilterConnectionLeaks");

    @Override
    public void loadSpecialEntry(ActionInputStream in, ThreadIdMapper mapper, DescriptorTable descriptorTable, int version) throws IOException {
        super.loadSpecialEntry(in, mapper, descriptorTable, version);
        if (!dontFilterConnectionLeaks) {
            // drop entries whose first additional data names a Derby class
            for (Iterator it = payloads.iterator(); it.hasNext();) {
                // The filter runs over the whole list after each load, so entries from earlier
                // loads are checked again; an entry whose first additional data is not a String is
                // kept.
                Object data = ((BaseProbeEvent) it.next()).getAdditionalDataAt(0);
                if (data instanceof String && ((String) data).startsWith("org.apache.derby")) {
                    it.remove();
                }
            }
        }
    }
}
