package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.callee.PM15Callee;
import com.zendeno.agent.callee.PM16Callee;
import com.zendeno.agent.callee.PM35Callee;
import com.zendeno.agent.callee.PM36Callee;
import com.zendeno.agent.callee.PM37Callee;
import com.zendeno.agent.callee.context.CassandraContextImpl;
import com.zendeno.agent.callee.context.mongo.Mongo3AsyncLoaderContextImpl;
import com.zendeno.agent.callee.context.mongo.MongoSyncLoaderContextImpl;
import com.zendeno.agent.callee.context.persistence.Hibernate4ContextImpl;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.mongodb.MongoNamespace;
import com.mongodb.ServerAddress;
import com.mongodb.async.AsyncBatchCursor;
import com.mongodb.async.SingleResultCallback;
import com.mongodb.async.client.FindIterable;
import com.mongodb.async.client.MongoClient;
import com.mongodb.async.client.MongoClients;
import com.mongodb.connection.QueryResult;
import com.mongodb.operation.FindOperation;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.codecs.BsonDocumentCodec;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import org.eclipse.persistence.jpa.JpaEntityManager;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.Query;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.persistence.Entity;
import javax.persistence.Id;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The persistence and NoSQL probes, reached as instrumented library code reaches them: through the static hooks of
 * their PM callees, around calls on real library objects. ProbeManager builds the probes' contexts and hands each
 * probe to its callee.
 */
class PersistenceProbeTest {

    @BeforeAll
    static void startProbes() {
        NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path")); // the stand-in in target/bin/<platform>
        ProbeManager.initialize(true);
        for (String probe : new String[] {"builtin.PersistenceProbe", "builtin.MongoDbProbe", "builtin.CassandraProbe", "builtin.HbaseProbe"}) {
            Agent.setProbeRecording(probe, true, true, null, false);
        }
    }

    static ProbeContext2 context(String probe) {
        return ProbeHandler.getJavaCollector().getProbeContext(probe);
    }

    static List<String> events(String probe) throws Exception {
        context(probe).flushRecorder();
        ProbeHandler.getEventData(ProbeHandler.getJavaCollector(), probe, ProbeEventRecordingTest.fileName(), null, 0);
        List<String> events = new ArrayList<String>();
        for (BaseProbeEvent event : ProbeEventRecordingTest.readEvents(new RecordedProbes.Descriptors(), new ArrayList<ControlObjectInfo>())) {
            events.add(event.getType() + " " + event.getDescriptor());
        }
        events.sort(null);
        return events;
    }

    @Entity(name = "Person")
    public static class Person {
        @Id
        long id;
        String name;

        public Person() {
        }

        Person(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Calls the hooks of an entity action's execute from inside it, where Hibernate's insert listeners run. */
    static class ActionHooks implements PreInsertEventListener, PostInsertEventListener {
        Object action;

        public boolean onPreInsert(org.hibernate.event.spi.PreInsertEvent event) {
            call(() -> PM15Callee.__ejt_i_enter_execute(Hibernate4ContextImpl.INSTANCE, action));
            return false;
        }

        public void onPostInsert(PostInsertEvent event) {
            call(PM15Callee::__ejt_i_exit_execute);
        }

        public boolean requiresPostCommitHanding(EntityPersister persister) {
            return false;
        }
    }

    interface Hook {
        void call() throws Throwable;
    }

    static void call(Hook hook) {
        try {
            hook.call();
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    @Test
    void aHibernateSessionThatPersistsQueriesAndFlushesRecordsEntityOperationsAndQueries() throws Throwable {
        SessionFactory factory = new Configuration()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:persons;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .addAnnotatedClass(Person.class)
                .buildSessionFactory();
        ActionHooks hooks = new ActionHooks();
        EventListenerRegistry listeners = ((SessionFactoryImplementor) factory).getServiceRegistry().getService(EventListenerRegistry.class);
        listeners.appendListeners(EventType.PRE_INSERT, hooks);
        listeners.appendListeners(EventType.POST_INSERT, hooks);

        String hql = "from Person p where p.name = :name";
        try (Session session = factory.openSession()) {
            session.beginTransaction();
            session.persist(new Person(1, "Ann"));
            // ActionQueue.addAction is handed the queued insert
            Field insertions = session.unwrap(SessionImplementor.class).getActionQueue().getClass().getDeclaredField("insertions");
            insertions.setAccessible(true);
            hooks.action = ((Iterable<?>) insertions.get(session.unwrap(SessionImplementor.class).getActionQueue())).iterator().next();
            PM15Callee.__ejt_i_enter_addAction(Hibernate4ContextImpl.INSTANCE, hooks.action);

            PM15Callee.__ejt_i_enter_flushEverything();
            session.flush();
            PM15Callee.__ejt_i_exit_flushEverything();

            Query<Person> query = session.createQuery(hql, Person.class).setParameter("name", "Ann");
            PM15Callee.__ejt_i_enter_query_0(Hibernate4ContextImpl.INSTANCE, query);
            assertEquals(1, query.list().size());
            PM15Callee.__ejt_i_exit_query_0();
            session.getTransaction().commit();
        } finally {
            factory.close();
        }

        String insert = "Insert: " + Person.class.getName();
        Map<String, BasePayloadInfo> payloads = RecordedProbes.payloads("builtin.PersistenceProbe");
        assertTrue(payloads.keySet().containsAll(Set.of(insert, "Query: " + hql)), payloads.keySet().toString());
        assertTrue(payloads.get(insert).getTime(4) >= 0);
        assertEquals(List.of("10 " + hql, "16 " + Person.class.getName()), events("builtin.PersistenceProbe"));
    }

    @jakarta.persistence.Entity(name = "Item")
    public static class Item {
        @jakarta.persistence.Id
        long id;
        String name;

        public Item() {
        }

        Item(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    @Test
    void anEclipseLinkFindIsRecordedWithTheEntityName() throws Throwable {
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("items", Map.of(
                "jakarta.persistence.jdbc.url", "jdbc:h2:mem:items;DB_CLOSE_DELAY=-1", "eclipselink.ddl-generation", "create-tables",
                "eclipselink.weaving", "false", "eclipselink.logging.level", "WARNING"));
        try {
            EntityManager manager = factory.createEntityManager();
            manager.getTransaction().begin();
            manager.persist(new Item(1, "pen"));
            manager.getTransaction().commit();
            manager.clear();

            // EntityManagerImpl.findInternal is handed the entity's descriptor
            Object descriptor = manager.unwrap(JpaEntityManager.class).getServerSession().getDescriptor(Item.class);
            PM16Callee.__ejt_i_enter_findInternal(descriptor);
            assertEquals("pen", manager.find(Item.class, 1L).name);
            PM16Callee.__ejt_i_exit_findInternal();
            manager.close();
        } finally {
            factory.close();
        }
        assertTrue(RecordedProbes.payloads("builtin.PersistenceProbe").containsKey("Get: " + Item.class.getName()));
        assertEquals(List.of("14 " + Item.class.getName()), events("builtin.PersistenceProbe"));
    }

    @Test
    void aSyncMongoFindBuiltByTheDriverIsRecordedWithItsNamespace() throws Throwable {
        FindOperation<BsonDocument> find = new FindOperation<BsonDocument>(new MongoNamespace("shop", "orders"), new BsonDocumentCodec())
                .filter(new BsonDocument("item", new BsonString("pen")));
        // FindOperation.execute(ReadBinding) is handed the operation; the call itself needs a server
        PM35Callee.__ejt_i_enter_syncFind(MongoSyncLoaderContextImpl.INSTANCE, find);
        PM35Callee.__ejt_i_exit_syncFind();

        assertTrue(RecordedProbes.payloads("builtin.MongoDbProbe").containsKey("Query: [orders] find {\"item\": ?}"));
        assertEquals(List.of("10 [orders] find {\"item\": \"pen\"}"), events("builtin.MongoDbProbe"));
    }

    @Test
    void anAsyncMongoFindIsRecordedWithItsNamespaceWhenItsCursorCloses() throws Throwable {
        MongoClient client = MongoClients.create("mongodb://localhost:1"); // connects only when an operation runs
        try {
            FindIterable<BsonDocument> find = client.getDatabase("shop").getCollection("items", BsonDocument.class)
                    .find(new BsonDocument("name", new BsonString("pen")));
            final List<Object> results = new ArrayList<Object>();
            SingleResultCallback<Object> callback = new SingleResultCallback<Object>() {
                public void onResult(Object result, Throwable error) {
                    results.add(result);
                }
            };

            // MongoIterableImpl.batchCursor hands its callback to the hook and goes on with the wrapper it gets back
            Object wrapper = PM35Callee.__ejt_i_enter_batchCursor(Mongo3AsyncLoaderContextImpl.INSTANCE, find, callback);
            PM35Callee.__ejt_i_exit_batchCursor();
            assertTrue(wrapper instanceof SingleResultCallback && wrapper != callback);
            // the driver completes the wrapper, whose onResult is instrumented, with a cursor over the first batch
            Constructor<?> singleBatch = Class.forName("com.mongodb.operation.AsyncSingleBatchQueryCursor").getDeclaredConstructor(QueryResult.class);
            singleBatch.setAccessible(true);
            AsyncBatchCursor<?> cursor = (AsyncBatchCursor<?>) singleBatch.newInstance(new QueryResult<BsonDocument>(new MongoNamespace("shop", "items"),
                    List.of(new BsonDocument("name", new BsonString("pen"))), 0, new ServerAddress()));
            PM35Callee.__ejt_i_enter_onResult(wrapper, cursor, null);
            ((SingleResultCallback<Object>) wrapper).onResult(cursor, null);
            assertEquals(List.of(cursor), results);
            // the program closes the cursor when it is done with it: AsyncBatchCursor.close is instrumented
            PM35Callee.__ejt_i_enter_closeCursor(cursor);
            cursor.close();
        } finally {
            client.close();
        }

        assertTrue(RecordedProbes.payloads("builtin.MongoDbProbe").containsKey("Query: [items] find {\"name\": ?}"));
        assertEquals(List.of("10 [items] find {\"name\": \"pen\"}"), events("builtin.MongoDbProbe"));
    }

    @Test
    void aCassandraStatementBuiltByTheDriverIsRecordedWithItsQuery() throws Throwable {
        String cql = "SELECT item FROM shop.orders WHERE id = 7";
        // CqlRequestSyncProcessor.process is handed the statement
        PM36Callee.__ejt_i_enter_process(CassandraContextImpl.INSTANCE, SimpleStatement.newInstance(cql));
        PM36Callee.__ejt_i_exit_process();

        Map<String, BasePayloadInfo> payloads = RecordedProbes.payloads("builtin.CassandraProbe");
        assertEquals(Set.of("Statement execution: " + cql), payloads.keySet());
        assertEquals(List.of("10 " + cql), events("builtin.CassandraProbe"));
    }

    @Test
    void anHBaseAggregationIsRecordedWithItsTable() throws Throwable {
        // AggregationClient.max hands the hook the table name; the other HBase operations need a cluster
        PM37Callee.__ejt_i_enter_aggregation_0("orders".getBytes("UTF-8"));
        PM37Callee.__ejt_i_exit_aggregation_0();

        assertEquals(Set.of("Aggregation: [orders] MAX"), RecordedProbes.payloads("builtin.HbaseProbe").keySet());
        assertEquals(List.of("15 [orders] MAX"), events("builtin.HbaseProbe"));
    }
}
