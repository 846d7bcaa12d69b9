package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.CompositeDataWithType;
import com.zendeno.agent.mbean.DescriptorCodec;
import com.zendeno.agent.mbean.MBeanInfoCodec;
import com.zendeno.agent.mbean.MBeanValueCodec;
import com.zendeno.agent.mbean.ValueCodec;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MBean browser entry points (MBeanCommunication) and the binary codecs they answer with.
 */
class MBeanBrowserTest {

    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    void listReadAndInvoke() throws Exception {
        DataInputStream list = in(MBeanCommunication.getList(true));
        list.readLong();
        list.readBoolean();
        assertTrue(list.readBoolean());
        List<String> names = new ArrayList<String>();
        for (int i = list.readInt(); i > 0; i--) {
            names.add(list.readUTF());
        }
        assertTrue(names.contains("java.lang:type=Memory"), names.toString());

        DataInputStream data = in(MBeanCommunication.getData("java.lang:type=Memory", true, true));
        assertTrue(data.readBoolean());
        MBeanInfo info = MBeanInfoCodec.readMBeanInfo(data);
        assertTrue(data.readBoolean());
        List<Object> values = MBeanInfoCodec.readValueList(data);
        int heap = 0;
        while (!info.getAttributes()[heap].getName().equals("HeapMemoryUsage")) {
            heap++;
        }
        // a composite of the attribute's open type is written as its values in key order
        CompositeType type = (CompositeType) DescriptorCodec.toOpenType(info.getAttributes()[heap].getDescriptor());
        int used = new ArrayList<String>(type.keySet()).indexOf("used");
        assertTrue((Long) ((Object[]) values.get(heap))[used] > 0);

        ObjectName threading = new ObjectName("java.lang:type=Threading");
        MBeanOperationInfo getThreadInfo = null;
        for (MBeanOperationInfo operation : ManagementFactory.getPlatformMBeanServer().getMBeanInfo(threading).getOperations()) {
            if (operation.getName().equals("getThreadInfo") && Arrays.toString(operation.getSignature()).contains("type=long,")
                    && operation.getSignature().length == 1) {
                getThreadInfo = operation;
            }
        }
        OperationRequestHandler reply = invoke(new OperationRequest(threading.toString(), getThreadInfo,
                new Object[] {String.valueOf(Thread.currentThread().getId())}));
        assertNull(reply.getErrorMessage());
        CompositeDataWithType threadInfo = (CompositeDataWithType) reply.getResult();
        int threadName = new ArrayList<String>(threadInfo.getCompositeType().keySet()).indexOf("threadName");
        assertEquals(Thread.currentThread().getName(), threadInfo.getValues()[threadName]);

        reply = invoke(new OperationRequest("java.lang:type=Nothing", getThreadInfo, new Object[] {"1"}));
        assertEquals("MBean not found", reply.getErrorMessage());

        // a value that the attribute's type cannot take is answered with the reason
        ObjectName metaspace = new ObjectName("java.lang:type=MemoryPool,name=Metaspace");
        MBeanAttributeInfo threshold = null;
        for (MBeanAttributeInfo attribute : ManagementFactory.getPlatformMBeanServer().getMBeanInfo(metaspace).getAttributes()) {
            if (attribute.getName().equals("UsageThreshold")) {
                threshold = attribute;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new AttributeRequest(metaspace.toString(), threshold, "x7").write(new DataOutputStream(bytes));
        AttributeRequestHandler setReply = new AttributeRequestHandler();
        setReply.readFrom(in(MBeanCommunication.setAttribute(bytes.toByteArray())), 66);
        assertEquals("For input string: \"x7\"", setReply.getErrorMessage());
    }

    private static OperationRequestHandler invoke(OperationRequest request) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        request.write(new DataOutputStream(bytes));
        OperationRequestHandler reply = new OperationRequestHandler();
        reply.readFrom(in(MBeanCommunication.invokeOperation(bytes.toByteArray())), 66);
        return reply;
    }

    @Test
    void codecRoundTrips() throws Exception {
        char[] longText = new char[30000];
        Arrays.fill(longText, 'x');
        CompositeData usage = (CompositeData) ManagementFactory.getPlatformMBeanServer()
                .getAttribute(new ObjectName("java.lang:type=Memory"), "HeapMemoryUsage");
        Object[] values = {null, 7, "text", new String(longText), new BigDecimal("1.25"), new Date(5),
                new ObjectName("a:b=c"), new int[] {1, 2}, usage};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object value : values) {
            MBeanValueCodec.writeValue(out, value, null);
        }
        ValueCodec.writeValue(out, new StringBuilder("object"), true);
        ValueCodec.writeUtf8Bytes(out, null);
        // open types in MXBean descriptors: composite, tabular (SystemProperties), primitive and object arrays
        List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
        for (String bean : new String[] {"java.lang:type=Runtime", "java.lang:type=Threading"}) {
            attributes.addAll(Arrays.asList(ManagementFactory.getPlatformMBeanServer().getMBeanInfo(new ObjectName(bean)).getAttributes()));
        }
        for (MBeanAttributeInfo attribute : attributes) {
            MBeanInfoCodec.writeAttributeInfo(out, attribute);
        }

        DataInputStream in = in(bytes.toByteArray());
        for (int i = 0; i < 7; i++) {
            assertEquals(values[i], MBeanValueCodec.readValue(in));
        }
        assertArrayEquals(new Object[] {1, 2}, (Object[]) MBeanValueCodec.readValue(in));
        CompositeDataWithType composite = (CompositeDataWithType) MBeanValueCodec.readValue(in);
        assertEquals(usage.getCompositeType(), composite.getCompositeType());
        assertArrayEquals(usage.values().toArray(), composite.getValues());
        assertEquals("object", ValueCodec.readValue(in));
        assertNull(ValueCodec.readString(in));
        for (MBeanAttributeInfo attribute : attributes) {
            MBeanAttributeInfo read = MBeanInfoCodec.readAttributeInfo(in);
            assertEquals(attribute.getName(), read.getName());
            OpenType<?> openType = DescriptorCodec.toOpenType(attribute.getDescriptor());
            assertEquals(openType, DescriptorCodec.toOpenType(read.getDescriptor()));
        }
    }
}
