/*
 * Builds heap dump options once from the element's attributes and reuses them for every dump,
 * through triggerHeapDump in order or triggerHeapDumpImmediate. Each boolean option falls back to
 * its matching DEFAULT constant when the attribute is missing. Primitive data has three outcomes:
 * set true, set false, or left as the options object holds it.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.HeapDumpOptions;

public class TriggerHeapdumpAction extends TriggerAction implements ImmediateAction {
    public static final boolean DEFAULT_FULL_GC = true;
    public static final boolean DEFAULT_ONLY_RECORDED_OBJECTS = false;
    public static final boolean DEFAULT_CALCULATE_RETAINED_SIZES = true;
    public static final boolean DEFAULT_RETAIN_SOFT_REFERENCES = true;
    public static final boolean DEFAULT_RETAIN_WEAK_REFERENCES = false;
    public static final boolean DEFAULT_RETAIN_PHANTOM_REFERENCES = false;
    public static final boolean DEFAULT_RETAIN_FINALIZER_REFERENCES = false;
    
    public static final String PRIMITIVE_DEFAULT = "default";
    public static final String PRIMITIVE_TRUE    = "true";
    public static final String PRIMITIVE_FALSE   = "false";
    
    /**
     * Configured only in the constructor and shared by every later execution.
     */
    private HeapDumpOptions heapDumpOptions = new HeapDumpOptions();
    
    public TriggerHeapdumpAction(XMLElement element) {
        heapDumpOptions.fullGc(element.getBooleanAttribute("fullGc", DEFAULT_FULL_GC));
        heapDumpOptions.selectRecorded(element.getBooleanAttribute("onlyRecordedObjects", DEFAULT_ONLY_RECORDED_OBJECTS));
        
        // Without primitiveData, the recordPrimitiveData boolean decides: false maps to "false",
        // while true or a missing attribute maps to "default".
        String primitiveData = element.getStringAttribute("primitiveData");
        if (primitiveData == null) {
            if (!element.getBooleanAttribute("recordPrimitiveData", true)) {
                primitiveData = PRIMITIVE_FALSE;
            } else {
                primitiveData = PRIMITIVE_DEFAULT;
            }
        }
        // "default" or any other value leaves primitive data unset on the options; the match is
        // case-sensitive, so "TRUE" is not recognized either.
        if (primitiveData.equals(PRIMITIVE_FALSE)) {
            heapDumpOptions.primitiveData(false);
        } else if (primitiveData.equals(PRIMITIVE_TRUE)) {
            heapDumpOptions.primitiveData(true);
        }
        
        heapDumpOptions.calculateRetainedSizes(element.getBooleanAttribute("calculateRetainedSizes", DEFAULT_CALCULATE_RETAINED_SIZES));
        heapDumpOptions.retainSoftReferences(element.getBooleanAttribute("retainSoftReferences", DEFAULT_RETAIN_SOFT_REFERENCES));
        heapDumpOptions.retainWeakReferences(element.getBooleanAttribute("retainWeakReferences", DEFAULT_RETAIN_WEAK_REFERENCES));
        heapDumpOptions.retainPhantomReferences(element.getBooleanAttribute("retainPhantomReferences", DEFAULT_RETAIN_PHANTOM_REFERENCES));
        heapDumpOptions.retainFinalizerReferences(element.getBooleanAttribute("retainFinalizerReferences", DEFAULT_RETAIN_FINALIZER_REFERENCES));
    }
    
    public void execute(boolean methodTrigger) {
        ControllerImpl.triggerHeapDump(heapDumpOptions);
    }

    public void executeImmediate() {
        ControllerImpl.triggerHeapDumpImmediate(heapDumpOptions);
    }
}
