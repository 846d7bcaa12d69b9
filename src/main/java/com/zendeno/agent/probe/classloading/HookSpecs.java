/*
 * Container annotation holding HookSpec entries, readable through reflection at runtime and
 * inherited by subclasses of an annotated class.
 */
package com.zendeno.agent.probe.classloading;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface HookSpecs {
    HookSpec[] hooks();
}
