/*
 * Answers MBean queries as byte arrays. getList reports the registered MBean names, and getData
 * reports the metadata and attribute values of one MBean. invokeOperation and setAttribute decode
 * a request and run it through its handler. Each method that produces bytes writes into one static
 * buffer, resets it first and returns a copy with toByteArray.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.io.BinaryInputStream;
import com.zendeno.agent.mbean.MBeanInfoCodec;
import com.zendeno.agent.mbean.MBeanInstaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MBeanCommunication {
    /**
     * Read once, at class load, from the system property; when true, getList never initializes or
     * registers the platform server.
     */
    private final static boolean NO_PLATFORM_MBEAN = Boolean.getBoolean("zendeno.noPlatformMBean");
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private static DataOutputStream out = new DataOutputStream(MBeanCommunication.buffer);

    static byte[] getList(boolean includePlatformMBeanServer) throws IOException {
        if (includePlatformMBeanServer && !NO_PLATFORM_MBEAN) {
            MBeanInstaller.initPlatformServer(); MBeanInstaller.registerAllServers();
        }
        buffer.reset();

        long startTime = System.nanoTime();
        MBeanInstaller.RegistrySnapshot listing = MBeanInstaller.collectSnapshot();
        // The first long is the time collectSnapshot took, in nanoseconds, measured before
        // anything else is written.
        out.writeLong(System.nanoTime() - startTime);

        out.writeBoolean(listing.isUnavailable());
        out.writeBoolean(listing.isChanged());
        // The name count and the names follow only when the snapshot reports a change, so a reader
        // must check this flag before reading further; an unchanged registry yields just the long
        // and two booleans, 10 bytes.
        if (listing.isChanged()) {
            Set<String> beanNames = listing.getNames();
            out.writeInt(beanNames.size());

            for (String beanName : beanNames) {
                MBeanInfoCodec.writeString(out, beanName);
            }
        }
        return MBeanCommunication.buffer.toByteArray();
    }

    static byte[] getData(String objectName, boolean includeMBeanInfo, boolean includeAttributes)
            throws IOException  {
        // Returns null, not an empty array, when open MBean support is off, so callers must handle
        // null.
        if (!MBeanInstaller.openMBeanSupported) {
            return null;
        }

        buffer.reset();

        MBeanInfo mBeanInfo = null;
        AttributeList attributeList = null;
        try {
            ObjectName name = ObjectName.getInstance(objectName);
            MBeanServer mBeanServer = MBeanInstaller.findServer(name);
            if (mBeanServer != null) {
                mBeanInfo = mBeanServer.getMBeanInfo(name);
                if (mBeanInfo != null && includeAttributes) {
                    attributeList = MBeanInstaller.getAttributeValues(name, mBeanServer, mBeanInfo);
                }
            }
        } catch (Throwable t) {
            // Any failure, including a malformed name, is logged and the response is still
            // written, with null info or attributes passed to the codec.
            MBeanInstaller.getLogger().logException(t);
        }

        if (includeMBeanInfo) {
            out.writeBoolean(true);
            MBeanInfoCodec.writeMBeanInfo(out, mBeanInfo);
        } else {
            out.writeBoolean(false);
        }

        if (includeAttributes) {
            out.writeBoolean(true);
            MBeanInfoCodec.writeAttributeValues(out, mBeanInfo, attributeList);
        } else {
            out.writeBoolean(false);
        }

        return buffer.toByteArray();
    }

    static byte[] invokeOperation(byte[] buffer) throws IOException {
        if (!MBeanInstaller.openMBeanSupported) {
            return null;
        }

        OperationRequest operationRequest = new OperationRequest();
        // read receives 66 as its int argument; the shown read methods only pass it on or ignore
        // it.
        operationRequest.read(
                new BinaryInputStream(new ByteArrayInputStream(buffer)),
                66);

        OperationRequestHandler operationRequestHandler = new OperationRequestHandler();

        // The parameter named buffer shadows the static field, so the field is named through the
        // class; it is reset only after the request has been decoded from the parameter.
        MBeanCommunication.buffer.reset();

        operationRequestHandler.handle(operationRequest, out);

        return MBeanCommunication.buffer.toByteArray();
    }

    static byte[] setAttribute(byte[] buffer) throws IOException {
        if (!MBeanInstaller.openMBeanSupported) {
            return null;
        }

        AttributeRequest operationRequest = new AttributeRequest();
        operationRequest.read(
                new BinaryInputStream(new ByteArrayInputStream(buffer)),
                66);

        AttributeRequestHandler operationRequestHandler = new AttributeRequestHandler();

        MBeanCommunication.buffer.reset();

        operationRequestHandler.handle(operationRequest, out);

        return MBeanCommunication.buffer.toByteArray();
    }
}
