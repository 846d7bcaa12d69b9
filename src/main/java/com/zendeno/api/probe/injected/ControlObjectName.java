package com.zendeno.api.probe.injected;

/**
 * Method annotation for defining the name of a control object.
 *
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(value={java.lang.annotation.ElementType.METHOD})
public @interface ControlObjectName {
}
