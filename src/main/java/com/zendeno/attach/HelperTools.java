package com.zendeno.attach;

import com.zendeno.cli.ControllerApplication;
import com.zendeno.cli.EnableApplication;
import com.zendeno.cli.HprofApplication;

/**
 * The command-line tools that the helper service can run.
 */
public class HelperTools {

    public enum HelperTool {
        JPDUMP(HprofApplication.class),
        JPENABLE(EnableApplication.class),
        JPCONTROLLER(ControllerApplication.class);

        public final Class<?> mainClass;

        HelperTool(Class<?> mainClass) {
            this.mainClass = mainClass;
        }
    }
}
