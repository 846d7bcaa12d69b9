package com.zendeno.agent.probe;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.Agent;
import com.zendeno.agent.callee.PM1Callee;
import com.zendeno.agent.callee.PM2Callee;
import com.zendeno.agent.callee.PM3Callee;
import com.zendeno.agent.callee.context.JakartaJmsLoaderContextImpl;
import com.zendeno.agent.io.BinaryInputStream;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.jdbc.JdbcSupport;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.spi.InitialContextFactory;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JDBC, JMS and JNDI probes, reached as instrumented library code reaches them: through the static hooks of
 * PM1Callee, PM2Callee and PM3Callee, around calls on real library objects (H2 in memory, an in-VM ActiveMQ broker,
 * the JDK's naming SPI). ProbeManager builds the probes' contexts and hands each probe to its callee.
 */
class JdbcJmsJndiProbeTest {

    static final int FORMAT = RecordedProbes.FORMAT;
    static ProbeContext2[] othersContexts;

    @BeforeAll
    static void startProbes() {
        NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path")); // the stand-in in target/bin/<platform>
        othersContexts = ProbeHandler.getJavaCollector().allContexts;
        ProbeManager.initialize(true);
        RecordedProbes.loadSession("", "<probes><probe name=\"builtin.JdbcProbe\""
                + " preparedStatementParameters=\"true\" replaceUnpreparedLiterals=\"true\"/></probes>");
        for (String probe : new String[] {"builtin.JdbcProbe", "builtin.JmsProbe", "builtin.JndiProbe"}) {
            Agent.setProbeRecording(probe, true, true, null, false);
        }
    }

    @AfterAll
    static void dropProbes() { // the built-in probes' data stays out of other tests' snapshots
        ProbeHandler.getJavaCollector().initProbes(Arrays.asList(othersContexts));
    }

    static ProbeContext2 context(String probe) {
        return ProbeHandler.getJavaCollector().getProbeContext(probe);
    }

    @Test
    void statementsOfAnH2ConnectionAreRecordedWithTheConnectionsOpenAndClose() throws Throwable {
        // JdbcSupport loads its java.sql part from the agent jar, which exists only after packaging; here the
        // agent's classes are on the class path beside java.sql, so its part is put in place as the jar would give it
        Field impl = JdbcSupport.class.getDeclaredField("impl");
        impl.setAccessible(true);
        impl.set(null, new JdbcSupport.JdbcSupportImpl());

        Connection connection = DriverManager.getConnection("jdbc:h2:mem:orders");
        PM1Callee.__ejt_i_exit_connect(connection, org.h2.Driver.class);
        connection.createStatement().execute("CREATE TABLE ORDERS(ID INT, ITEM VARCHAR(20))");

        String insert = "INSERT INTO ORDERS VALUES (?, ?)";
        PM1Callee.__ejt_i_enter_prepare(insert);
        PreparedStatement prepared = connection.prepareStatement(insert);
        PM1Callee.__ejt_i_exit_prepare(prepared);
        PM1Callee.__ejt_i_enter_setInt(prepared, 1, 7);
        prepared.setInt(1, 7);
        PM1Callee.__ejt_i_enter_setObject(prepared, 2, "pen");
        prepared.setString(2, "pen");
        PM1Callee.__ejt_i_enter_execPrep(prepared);
        prepared.executeUpdate();
        PM1Callee.__ejt_i_exit_execPrep();

        Statement statement = connection.createStatement();
        String query = "SELECT ITEM FROM ORDERS WHERE ID = 7 AND ITEM <> 'ink'";
        long start = System.nanoTime();
        PM1Callee.__ejt_i_enter_execute(statement, query);
        statement.executeQuery(query);
        PM1Callee.__ejt_i_exit_execute();
        long micros = (System.nanoTime() - start) / 1000;

        PM1Callee.__ejt_i_enter_close(connection.getClass(), connection);
        connection.close();

        Map<String, BasePayloadInfo> payloads = RecordedProbes.payloads("builtin.JdbcProbe");
        String masked = "SELECT ITEM FROM ORDERS WHERE ID = ? AND ITEM <> ?";
        assertEquals(Set.of(insert, masked), payloads.keySet());
        long time = payloads.get(masked).getTime(4);
        assertTrue(time > 0 && time <= micros, time + " of " + micros);

        context("builtin.JdbcProbe").flushRecorder();
        ProbeHandler.getEventData(ProbeHandler.getJavaCollector(), "builtin.JdbcProbe", ProbeEventRecordingTest.fileName(), null, 0);
        RecordedProbes.Descriptors table = new RecordedProbes.Descriptors();
        List<BaseProbeEvent> read = new ArrayList<BaseProbeEvent>();
        ControlObjectInfo closed = null;
        try (BinaryInputStream in = new BinaryInputStream(new FileInputStream(ProbeHandler.getJavaCollector().tempFileName))) {
            MetaDataHeader header = new MetaDataHeader(in, FORMAT);
            assertFalse(in.readBoolean()); // no connection is still open
            while (in.readBoolean()) {
                closed = new ControlObjectInfo(in, table, header, FORMAT);
            }
            while (in.readBoolean()) {
                read.add(BaseProbeEvent.readEvent(in, null, table, header, FORMAT));
            }
            in.readLong();
            ((BaseProbe) context("builtin.JdbcProbe").getProbe()).loadSpecial(in, null, table, FORMAT); // unclosed connections
            ProbeHandler.readDescriptors(in, table);
        }
        List<String> events = new ArrayList<String>();
        for (BaseProbeEvent event : read) {
            events.add(event.getType() + " " + event.getDescriptor());
        }
        events.sort(null);
        assertEquals(List.of("1 jdbc:h2:mem:orders", "10 " + query, "11 " + insert + " [1: 7; 2: pen]", "2 jdbc:h2:mem:orders"), events);
        assertTrue(closed.hasEnded());
    }

    @Test
    void receivedAndDeliveredMessagesAreRecordedWithTheirDestination() throws Throwable {
        try (jakarta.jms.Connection connection = new ActiveMQConnectionFactory(
                "vm://probes?broker.persistent=false&broker.useJmx=false").createConnection()) {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("orders");
            session.createProducer(queue).send(session.createTextMessage("pen"));
            MessageConsumer consumer = session.createConsumer(queue);

            PM2Callee.__ejt_i_enter_receive();
            Message message = consumer.receive(10000);
            PM2Callee.__ejt_i_exit_receive(message, JakartaJmsLoaderContextImpl.INSTANCE);
            // a MessageListener is handed the message as it is called
            PM2Callee.__ejt_i_enter_onMessage(JakartaJmsLoaderContextImpl.INSTANCE, message);
            PM2Callee.__ejt_i_exit_onMessage();
        }
        Map<String, BasePayloadInfo> payloads = RecordedProbes.payloads("builtin.JmsProbe");
        assertEquals(Set.of("Destination: queue://orders"), payloads.keySet());
        assertEquals(2, payloads.get("Destination: queue://orders").getCount());
    }

    /** A naming provider as an application may configure one: its lookups answer with the name they were given. */
    public static class Names implements InitialContextFactory {
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return (Context) Proxy.newProxyInstance(Names.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> method.getName().equals("lookup") ? "bound to " + args[0] : null);
        }
    }

    @Test
    void jndiLookupsAreRecordedWithTheirName() throws Throwable {
        Hashtable<String, Object> environment = new Hashtable<String, Object>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, Names.class.getName());
        Context naming = new InitialContext(environment);

        PM3Callee.__ejt_i_enter_action("jdbc/orders");
        assertEquals("bound to jdbc/orders", naming.lookup("jdbc/orders"));
        PM3Callee.__ejt_i_exit_action();

        assertEquals(Set.of("[NAME] jdbc/orders"), RecordedProbes.payloads("builtin.JndiProbe").keySet());
    }
}
