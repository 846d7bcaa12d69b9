/*
 * Applies an AttributeRequest: after the base handler has resolved the object name to an MBean
 * server, execute hands the attribute metadata and the new value to MBeanInstaller.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanInstaller;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class AttributeRequestHandler extends MBeanRequestHandler<AttributeRequest> {

    @Override
    protected void execute(AttributeRequest attributeRequest, ObjectName objectName, MBeanServer mBeanServer)
            throws Exception {
        MBeanInstaller.setAttributeValue(objectName, mBeanServer,
                attributeRequest.getAttributeInfo(), attributeRequest.getValue());
    }
}
