package com.zendeno.attach;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

/**
 * A local JVM found by {@link VmDiscovery}. It is reached through the JDK's attach API; diagnostic commands
 * (heap dump, JFR) run through the JVM's DiagnosticCommand MBean on its local management agent.
 */
public abstract class VmDescriptor {

    /** The name of the JFR recording that jpenable starts and stops. */
    static final String JFR_RECORDING_NAME = "zendeno";

    private static final String DIAGNOSTIC_COMMAND_MBEAN = "com.sun.management:type=DiagnosticCommand";

    private final int pid;
    private final String description;
    private Properties systemProperties;
    private Properties agentProperties;

    /**
     * @param description the attach provider's description of the JVM: its main class or jar and the arguments
     */
    protected VmDescriptor(int pid, String description) {
        this.pid = pid;
        this.description = description != null ? description.trim() : "";
    }

    public int getPid() {
        return pid;
    }

    protected String getDescription() {
        return description;
    }

    /**
     * @return a directory where the JVM can write files (its temporary directory), null if not known
     */
    public File getDumpLocation() {
        String tmpDir = getSystemProperty("java.io.tmpdir");
        return tmpDir != null ? new File(tmpDir) : null;
    }

    /**
     * Stops the recording that jpenable started and writes it to the file.
     */
    public void stopJfrRecording(String path) throws IOException, AgentNotSupportedException {
        executeDiagnosticCommand("jfrStop", "name=" + JFR_RECORDING_NAME, "filename=" + quote(path));
    }

    public IXMLElement toXml() {
        XMLElement element = new XMLElement("vm");
        element.setAttribute("pid", String.valueOf(pid));
        element.setAttribute("description", description);
        return element;
    }

    /**
     * Reads the JVM's system and agent properties again.
     */
    protected void readProperties() throws IOException, AgentNotSupportedException {
        VirtualMachine vm = attach();
        try {
            systemProperties = vm.getSystemProperties();
            agentProperties = vm.getAgentProperties();
        } finally {
            vm.detach();
        }
    }

    /**
     * @return the system property of the JVM, null if it is not set or the JVM cannot be asked
     */
    protected String getSystemProperty(String key) {
        ensureProperties();
        return systemProperties != null ? systemProperties.getProperty(key) : null;
    }

    /**
     * @return the agent property of the JVM (e.g. sun.jvm.args), null if it is not set or the JVM cannot be asked
     */
    protected String getAgentProperty(String key) {
        ensureProperties();
        return agentProperties != null ? agentProperties.getProperty(key) : null;
    }

    private void ensureProperties() {
        if (systemProperties == null) {
            try {
                readProperties();
            } catch (Exception e) {
                systemProperties = new Properties();
                agentProperties = new Properties();
            }
        }
    }

    protected VirtualMachine attach() throws IOException, AgentNotSupportedException {
        try {
            return VirtualMachine.attach(String.valueOf(pid));
        } catch (AttachNotSupportedException e) {
            throw new AgentNotSupportedException(e.getMessage(), e);
        }
    }

    /**
     * Runs a diagnostic command of the JVM (the operations of its DiagnosticCommand MBean, e.g. jfrStart for
     * JFR.start) and returns its output.
     *
     * @throws AgentNotSupportedException if the JVM does not have the command
     * @throws IOException if the JVM cannot be reached or the command fails; the message is the JVM's
     */
    protected String executeDiagnosticCommand(String operation, String... arguments) throws IOException, AgentNotSupportedException {
        Object result = invokeMBean(DIAGNOSTIC_COMMAND_MBEAN, operation, new Object[] {arguments}, String[].class.getName());
        return result != null ? result.toString() : "";
    }

    /**
     * Invokes an operation of a platform MBean of the JVM. The local management agent of the JVM is started for this
     * if it does not run yet.
     *
     * @throws AgentNotSupportedException if the JVM does not have the operation
     * @throws IOException if the JVM cannot be reached or the operation fails; the message is the JVM's
     */
    protected Object invokeMBean(String objectName, String operation, Object[] parameters, String... signature)
            throws IOException, AgentNotSupportedException {
        VirtualMachine vm = attach();
        String address;
        try {
            address = vm.startLocalManagementAgent();
        } finally {
            vm.detach();
        }
        JMXConnector connector = null;
        try {
            connector = JMXConnectorFactory.connect(new JMXServiceURL(address));
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            return connection.invoke(new ObjectName(objectName), operation, parameters, signature);
        } catch (ReflectionException e) {
            throw new AgentNotSupportedException("the JVM has no operation " + operation, e);
        } catch (MBeanException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IOException(cause.getMessage(), cause);
        } catch (javax.management.JMException e) {
            throw new IOException(e.getMessage(), e);
        } catch (RuntimeException e) {
            // errors of the operation arrive wrapped in runtime exceptions of the management layer
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IOException(cause.getMessage(), cause);
        } finally {
            if (connector != null) {
                connector.close();
            }
        }
    }

    /**
     * Quotes an argument of a diagnostic command that contains spaces.
     */
    protected static String quote(String argument) {
        return argument.indexOf(' ') >= 0 ? "\"" + argument + "\"" : argument;
    }
}
