/*
 * Actions that can run through executeImmediate when JVM-stop triggers fire.
 */
package com.zendeno.agent.triggers.actions;

public interface ImmediateAction {
    public void executeImmediate();
}
