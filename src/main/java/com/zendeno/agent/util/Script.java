package com.zendeno.agent.util;

/**
 * Marker class for script classes.
 */
public abstract class Script {
}
