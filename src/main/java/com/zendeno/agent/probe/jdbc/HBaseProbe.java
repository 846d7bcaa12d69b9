/*
 * Records HBase client calls (single gets and mutations, batches, scanner fetches, map-reduce jobs
 * and coprocessor aggregations) as timed events and payloads, and feeds two telemetry counters.
 * Each record method runs on entry to an intercepted call and builds an Operation, which it stores
 * in the calling thread's ThreadState. The matching end method runs on exit, takes that Operation
 * back, computes its time, emits an event and payload, and adds to the shared counters. Record and
 * end calls must come in pairs on the same thread. Descriptions are built from the table name plus
 * a short summary of the scan's time range, row bounds and filters.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Accessor argument supplies every read of an HBase object, so this class never touches those
 * client types directly. The two AtomicLong counters are shared by all threads and are drained by
 * fillTelemetryData.
 */
public class HBaseProbe extends InterceptorProbeBase implements TelemetryFiller {
	private static final int EVENT_EXISTS = 0;
	private static final int EVENT_GET = 1;
	private static final int EVENT_DELETE = 2;
	private static final int EVENT_MUTATE = 3;
	private static final int EVENT_APPEND = 4;
	private static final int EVENT_PUT = 5;
	
	private static final int OPERATION_EXISTS = 0;
	private static final int OPERATION_GET = 1;
	private static final int OPERATION_DELETE = 2;
	private static final int OPERATION_MUTATE = 3;
	private static final int OPERATION_APPEND = 4;
	
	private static final int BATCH_KIND_BATCH = 0;
	private static final int BATCH_KIND_GET = 1;
	private static final int BATCH_KIND_DELETE = 2;
	
	private static final int AGG_MAX = 0;
	private static final int AGG_MIN = 1;
	private static final int AGG_ROW_COUNT = 2;
	private static final int AGG_SUM = 3;
	private static final int AGG_AVG = 4;
	private static final int AGG_STD = 5;
	private static final int AGG_MEDIAN = 6;
	
	public static final String META_TABLE_NAME = "hbase:meta";
	public static final String CLIENT_SCANNER_CLASS = "org.apache.hadoop.hbase.client.ClientScanner";
	
	/**
	 * Each getter reads one value from an HBase or Hadoop object passed in as a plain Object.
	 * getOperations, getTableName, getOperationTable, getScanTable and getScanParams may return
	 * null, and callers here check for that before use.
	 */
	public static interface Accessor {
		List getOperations(Object htable);
		Class getMapperClass(Object job);
		Class getReducerClass(Object job);
		String getTableName(Object get);
		Object getScan(Object get);
		Object getTimeRange(Object scan);
		Long getMinTime(Object timeRange);
		Long getMaxTime(Object timeRange);
		byte[] getStartRow(Object scan);
		byte[] getStopRow(Object scan);
		Object getFilter(Object scan);
		List getFilterList(Object filterList);
		Object getFilterOperator(Object filterList);
		Object getWhileMatchInner(Object whileMatchFilter);
		Object getSkipInner(Object skipFilter);
		String getOperationTable(Object htable);
		String getScanTable(Object scannerCallable);
		Object getScanParams(Object scannerCallable);
		Object getResults(Object scannerCallable);
	}
	
	/**
	 * Each thread gets its own ThreadState built on this probe, so a record call and its end call
	 * on one thread share a payload slot without locking. initialValue delegates to create.
	 */
	private ThreadLocal<ThreadState> threadState = RuntimeSupportHolder.getInstance().createThreadLocal(
			new ThreadLocalFactory.ThreadLocalInitializer() {
				public ThreadState create() {
					return new ThreadState(HBaseProbe.this);
				}

				public Object initialValue() {
					return create();
				}
			});
	
	/**
	 * Per-thread cache of lookup descriptions. It is kept apart from threadState so that cached
	 * text outlives any single operation.
	 */
	private ThreadLocal<DescriptionCache> cacheState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {
		public DescriptionCache create() {
			return new DescriptionCache();
		}

		public Object initialValue() {
			return create();
		}
	});
	
	// scan descriptions of pending map-reduce jobs, keyed by job
	private Map<Object,MapReduceInfo> pendingMappers = new com.zendeno.agent.util.collections.CacheBuilder().initialCapacity(16).weakKeys().buildMap();
	
	/**
	 * Number of operations recorded since the last telemetry read or recording stop. Every path
	 * that records a payload adds to it.
	 */
	private AtomicLong operationCount = new AtomicLong();
	/**
	 * Sum of operation.getTime(4) over the same operations. fillTelemetryData divides it by
	 * operationCount to get an average.
	 */
	private AtomicLong totalExecutionTime = new AtomicLong();
	
	public HBaseProbe() {
		this(true);
	}
	
	public HBaseProbe(boolean zendeno) {
		super(zendeno);
	}
	
	private ThreadState threadState() {
        return threadState.get();
    }
	
	private DescriptionCache cache() {
        return cacheState.get();
    }

	/**
	 * Declares six custom event type names and two telemetry channels. fillTelemetryData writes
	 * params in the order the channels are added: first executed operations, then average time.
	 */
	@Override
	public ProbeMetaData getMetaData() {
		MetaDataImpl meta = (MetaDataImpl) ProbeMetaData.create("HBase").payload(true).events(true).telemetry(true).controlObjectView(false);
		meta.customTypeNames("Scanner open","Scanner fetch","Query","Modify","Map-reduce", "Aggregation");
		meta.addCustomTelemetry("Executed Operations", Unit.PER_SECOND, 0, "eo", true);
		meta.addCustomTelemetry("Average Operation Execution Time", Unit.MICROSECONDS, 0, "at", true);
		return meta;
		
	}
	
	/**
	 * Reads and zeroes both counters, so each call reports only the interval since the previous
	 * call. For example, 4 operations taking 1000 in total give params[0] = 4 and params[1] = 250.
	 */
	public void fillTelemetryData(ProbeContext context, long[] params) {
		// The two getAndSet calls are separate. An operation that finishes between them can have
		// its count and its time split across two intervals.
		long count = operationCount.getAndSet(0);
		long time = totalExecutionTime.getAndSet(0);
		
		params[0] = count;
		if (count > 0) {
			params[1] = time / count;
		} else {
			// With no operations there is no average to report, so Long.MIN_VALUE is written
			// instead of dividing by zero.
			params[1] = Long.MIN_VALUE;
		}
		
	}
	
	@Override
	public void setRecording(boolean recording, boolean events, boolean telemetry) {
		super.setRecording(recording, events, telemetry);
		// Stopping recording clears the counters, so a later session does not report operations
		// left over from the previous one.
		if (!recording) {
			operationCount.set(0);
			totalExecutionTime.set(0);
		}
	}
	
	/**
	 * Maps HBase and Hadoop client methods to target method names such as "put", "query_1",
	 * "batch_0", "scanner", "mapper", "mapReduceWait", "aggregation_3" and "loadCache". The
	 * numeric flags are passed through unchanged.
	 */
	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		long flags1 = 24832l;
		long flags2 = 34359763200l;
		
		// setEnterParameterIndices chooses which arguments are passed on entry. For
		// initTableMapperJob, {0,1,5} selects the table name String, the Scan and the Job from its
		// descriptor.
		return new InterceptionDefinition[]{
		new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "flushCommits", "()V", flags2).setTargetMethodName("put").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "mutateRow", "(Lorg/apache/hadoop/hbase/client/RowMutations;)V", flags2).setTargetMethodName("query_3").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "append", "(Lorg/apache/hadoop/hbase/client/Append;)Lorg/apache/hadoop/hbase/client/Result;", flags2).setTargetMethodName("query_4").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "exists", "(Lorg/apache/hadoop/hbase/client/Get;)Z", flags2).setTargetMethodName("query_0").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "get", "(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;", flags2).setTargetMethodName("query_1").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "getRowOrBefore", "([B[B)Lorg/apache/hadoop/hbase/client/Result;", flags2).setTargetMethodName("query_1").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "get", "(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;", flags2).setEnterParameterIndices(new int[]{0}).setTargetMethodName("batch_1").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "delete", "(Lorg/apache/hadoop/hbase/client/Delete;)V", flags2).setTargetMethodName("query_2").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "delete", "(Ljava/util/List;)V", flags2).setEnterParameterIndices(new int[]{0}).setTargetMethodName("batch_2").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "batch", "(Ljava/util/List;)[Ljava/lang/Object;", flags2).setEnterParameterIndices(new int[]{0}).setTargetMethodName("batch_0").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "batch", "(Ljava/util/List;[Ljava/lang/Object;)V", flags2).setEnterParameterIndices(new int[]{0}).setTargetMethodName("batch_0").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.ScannerCallable", "call", "()Ljava/lang/Object;", 34359762944l).setTargetMethodName("scanner").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil", "initTableMapperJob", "(Ljava/lang/String;Lorg/apache/hadoop/hbase/client/Scan;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lorg/apache/hadoop/mapreduce/Job;ZLjava/lang/Class;)V",6400l).setEnterParameterIndices(new int[]{0,1,5}).setTargetMethodName("mapper").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.mapreduce.Job", "waitForCompletion", "(Z)Z", flags2).setTargetMethodName("mapReduceWait").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.mapreduce.Job", "submit", "()V", flags2).setTargetMethodName("mapReduceWait").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "max", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregation_0"),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "min", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregation_1"),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "rowCount", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregation_2"),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "sum", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregation_3"),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "avg", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregation_4"),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "std", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregation_5"),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "median", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregation_6"),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "max", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregationTable_0").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "min", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregationTable_1").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "rowCount", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregationTable_2").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "sum", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregationTable_3").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "avg", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregationTable_4").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "std", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregationTable_5").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "median", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", flags1).setEnterParameterIndices(new int[]{0}).setTargetMethodName("aggregationTable_6").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.ClientScanner", "loadCache", "()V", 171798765568l).setTargetMethodName("loadCache").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.ClientSmallReversedScanner", "loadCache", "()V", 171798765568l).setTargetMethodName("loadCache").setFilter(InterceptionCategory.HBASE),
		new InterceptionDefinition("org.apache.hadoop.hbase.client.ClientSmallScanner", "loadCache", "()V", 171798765568l).setTargetMethodName("loadCache").setFilter(InterceptionCategory.HBASE)};
	}
	
	/**
	 * Starts a PUT record for a table's pending operations. Nothing is recorded when the Accessor
	 * reports no operations or an empty list, so an empty flush leaves nothing for endScan to
	 * close.
	 */
	public void recordPut(Accessor accesssor, Object htable) {
		if (contextImpl.isRecording()) {
			ThreadState state = threadState();
			List operations = accesssor.getOperations(htable);
			// beginNesting is checked last, so a null or empty list never calls it.
			if (operations != null && operations.size() > 0 && state.beginNesting()) {
				// Marks this thread so that endScan flushes only when a put was actually started.
				state.pending = true;
				String description = describeOperation(accesssor, htable, "PUT");
				// Example: table "orders" with 3 queued operations gives the label "[orders] PUT"
				// and the description "[orders] PUT 3 operations".
				StringBuilder builder = describeBatch(description, operations);
				
				// Kind 3 matches the kind that eventTypeOf gives mutations.
				Operation op = new Operation(contextImpl, 3, description, builder.toString(), metaData);
				ProbeHandler.fillTimingAndId(contextImpl, op);
				state.payload = op;
			}
		}
	}
	
	/**
	 * Closes a put started by recordPut. The pending flag is cleared only when flushPending
	 * actually emitted the operation, so a flush that finds nothing leaves the flag set.
	 */
	public void endScan() {
		ThreadState state = threadState();
		if (state.pending && flushPending(state)) {
			state.pending = false;
		}
	}
	
	/**
	 * Records one HTable call. The operation code picks both the verb in the label and the event
	 * kind: mutate, append and delete use 3, while exists, get and unknown codes use 2.
	 */
	public void recordSingle(int operation, Accessor accessor, Object htable) {
		if (contextImpl.isRecording()) {
			ThreadState state = threadState();
			if (state.beginNesting()) {
				String description = describeOperation(accessor, htable, operationName(operation));
				// The label and the description are the same string, for example "[orders] GET".
				Operation op = new Operation(contextImpl, eventTypeOf(operation), description, description, metaData);
				ProbeHandler.fillTimingAndId(contextImpl, op);
				state.payload = op;
			}
		}
	}
	
	public void endSingle() {
		flushPending(null);
	}
	
	/**
	 * Records a list-based call. The label is the table and verb, and the description adds the
	 * list size, for example "[orders] DELETE 2 operations".
	 */
	public void recordMulti(int batchKind, Accessor accessor, Object htable, List operations) {
		if (contextImpl.isRecording()) {
			ThreadState state = threadState();
			if (state.beginNesting()) {
				String s = describeOperation(accessor, htable, batchName(batchKind));
				StringBuilder stringBuilder = describeBatch(s, operations);
				// batchEventType gives 2 only for gets. Batches, deletes and unknown kinds use 3.
				Operation operation = new Operation(contextImpl, batchEventType(batchKind), s, stringBuilder.toString(), metaData);
				ProbeHandler.fillTimingAndId(contextImpl, operation);
				state.payload = operation;
			}
		}
	}
	
	public void endMulti() {
		flushPending(null);
	}
	
	/**
	 * Starts a scanner-open record. It is skipped for the hbase:meta table, when the table name is
	 * null and when the scan parameters are null. In those cases no payload is stored, and the
	 * later fetch call finds nothing to emit.
	 */
	public void recordScanStart(Accessor accesssor, Object clientScanner) {
		if (contextImpl.isRecording()) {
			ThreadState state = threadState();
			if (state.beginNesting()) {
				String scanTable = accesssor.getScanTable(clientScanner);
				if (scanTable != null && !META_TABLE_NAME.equals(scanTable)) {
					Object scanParams = accesssor.getScanParams(clientScanner);
					if (scanParams != null) {
						StringBuilder stringBuilder = new StringBuilder();
						appendTable(scanTable, stringBuilder);
						appendScanRange(accesssor, scanParams, stringBuilder);
						String descr = stringBuilder.toString();
						// Kind 1. The description is the table plus the scan summary, for example
						// "[orders] START_ROW, STOP_ROW".
						Operation operation = new Operation(contextImpl, 1, descr, descr, metaData);
						ProbeHandler.fillTimingAndId(contextImpl, operation);
						state.payload = operation;
					}
				}
			}
		}
	}
	
	/**
	 * Ends the scanner record and reports the rows fetched. The operation is already removed from
	 * the thread state before the result is examined.
	 */
	public void recordScanFetch(Accessor accesssor, Object clientScanner) {
		if (contextImpl.isRecording()) {
			ThreadState state = threadState();
			Operation operation = state.endNesting(this);
			if (operation != null) {
				operation.calculateTime(contextImpl);
				int kind = operation.getKind();
				BaseProbeEvent event = (BaseProbeEvent)contextImpl.customEvent(state.threadManager, operation, kind, null);
				String descr = operation.takeDescription();
				// An empty Collection returns before recordPayload, so no payload is stored and
				// the counters do not change, although the operation's time was calculated. When
				// results is not a Collection, no event is added but the payload and counters are
				// still recorded.
				Object results = accesssor.getResults(clientScanner);
				if (results instanceof Collection) {
					int size = ((Collection)results).size();
					if (size != 0) {
						// Example: 2 rows turn "[orders] ALL_ROWS" into "[orders] ALL_ROWS 2
						// rows". A single row uses "row".
						descr += " " + size + " row" + (size == 1?"":"s");
						event.withDescriptor(contextImpl, descr);
						contextImpl.addEvent(event);
					} else {
						return;
					}
				}
				
				contextImpl.recordPayload(state.threadManager, (PayloadInfo) operation);
				totalExecutionTime.addAndGet(operation.getTime(4));
				operationCount.addAndGet(operation.getCount());
			}
		}
	}
	
	/**
	 * Discards whatever operation this thread holds without emitting anything. This lets a scanner
	 * exit that produced no fetch still release the nesting started on entry.
	 */
	public void flushScanFetch() {
		if (contextImpl.isRecording()) {
			ThreadState state = threadState();
			state.endNesting(this);
		}
	}
	
	/**
	 * Records a scanner load keyed by the scanner-like object passed as get. The first time an
	 * object is seen, its description is built and cached, and the record uses kind 0. On later
	 * calls the cached text is the label, the description is empty and the kind is 1.
	 */
	public void recordLookup(Accessor accessor, Object get) {
		if (contextImpl.isRecording()) {
			ThreadState state = threadState();
			if (state.beginNesting()) {
				String description;
				int kind;
				// The cache is a WeakHashMap per thread, so an entry lasts only while its key
				// object is reachable elsewhere. Keys are matched with the key's equals and
				// hashCode.
				Map cacheMap = cache().getCache();
				String cachedDesc = (String)cacheMap.get(get);
				if (cachedDesc == null) {
					cachedDesc = buildDescription(accessor, get);
					// buildDescription returns null for hbase:meta. In that case nothing is
					// recorded or cached, so every later call on the same object takes this path
					// again.
					if (cachedDesc == null) {
						return;
					}
					cacheMap.put(get, cachedDesc);
					description = cachedDesc;
					kind = EVENT_EXISTS;
				} else {
					description = "";
					kind = EVENT_GET;
				}
				
				// The label comes from the cache in both branches. Only the description differs,
				// which is full text the first time and empty afterwards.
				Operation op = new Operation(contextImpl, kind, cachedDesc, description, metaData);
				ProbeHandler.fillTimingAndId(contextImpl, op);
				state.payload = op;
			}
		}
	}
	
	/**
	 * results is cast to Object[]. A null counts as 0 rows, and any other type would fail the
	 * cast.
	 */
	public void endLookup(Object results) {
		if (contextImpl.isRecording()) {
			ThreadState state = threadState();
			Operation operation = state.endNesting(this);
			if (operation != null) {
				operation.calculateTime(contextImpl);
				int kind = operation.getKind();
				BaseProbeEvent event = (BaseProbeEvent)contextImpl.customEvent(state.threadManager, operation, kind, null);
				String descr = operation.takeDescription();
				// Example: a repeat fetch of 5 rows is described as "5 rows". A first fetch keeps
				// its full scan description whatever the row count.
				int rowCount = results != null ? ((Object[])results).length : 0;
				// repeated fetches of a known scan only report the row count
				if (kind == 1) {
					if (rowCount == 0) {
						return;
					}
					descr = rowCount + " row" + (rowCount == 1?"":"s");
				}
				event.withDescriptor(contextImpl, descr);
				contextImpl.addEvent(event);
				contextImpl.recordPayload(state.threadManager, (PayloadInfo) operation);
				totalExecutionTime.addAndGet(operation.getTime(4));
				operationCount.addAndGet(operation.getCount());
			}
		}
	}
	
	/**
	 * Stores the table name and scan summary under the job object, so that recordMapReduce can
	 * describe the job when it is waited for or submitted. Only the scan summary is built here.
	 * The table name goes into brackets later, in recordMapReduce.
	 */
	public void rememberMapper(Accessor accessor, String tableName, Object scan, Object keyonly) {
		StringBuilder builder = new StringBuilder();
		appendScanRange(accessor, scan, builder);
		String descr = builder.toString();
		pendingMappers.put(keyonly, new MapReduceInfo(tableName, descr));
	}
	
	/**
	 * Records nothing for a job that rememberMapper never saw. Example description: "[orders]
	 * MAPPER 'CountMapper' REDUCER 'SumReducer' START_ROW".
	 */
	public void recordMapReduce(Accessor accesssor, Object job) {
		if (contextImpl.isRecording()) {
			
			MapReduceInfo mapInfo = pendingMappers.get(job);
			if (mapInfo != null) {
				ThreadState state = this.threadState();
				if (state.beginNesting()) {
					StringBuilder builder = new StringBuilder();
					appendTable(mapInfo.prefix, builder);
					Class mapperClass = accesssor.getMapperClass(job);
					Class reducerClass = accesssor.getReducerClass(job);
					if (mapperClass != null) {
						builder.append("MAPPER '");
						builder.append(mapperClass.getSimpleName());
						builder.append("' ");
					}
					
					// The base Reducer class is left out, so only a custom reducer is named.
					if (reducerClass != null && !reducerClass.getName().equals("org.apache.hadoop.mapreduce.Reducer")) {
						builder.append("REDUCER '");
						builder.append(reducerClass.getSimpleName());
						builder.append("' ");
					}
					
					builder.append(mapInfo.details);
					String s = builder.toString();
					Operation operation = new Operation(this.contextImpl, 4, s, s, metaData);
					ProbeHandler.fillTimingAndId(contextImpl, operation);
					state.payload = operation;
				}
			}
		}
	}
	
	/**
	 * Closes the operation opened by recordMapReduce. When no job was remembered, flushPending
	 * finds nothing and emits nothing.
	 */
	public void endMapReduce() {
		flushPending(null);
	}
	
	/**
	 * The first argument is decoded as a UTF-8 byte array and put in brackets, for example
	 * "[orders] SUM". A null array shows as "<unknown>", and a non-byte[] value would fail the
	 * cast.
	 */
	public void recordAggregation(int aggregation, Object cprocessorServiceResult) {
		if (contextImpl.isRecording()) {
			ThreadState state = threadState();
			if (state.beginNesting()) {
				String s = describeRowOp((byte[])cprocessorServiceResult, aggregationName(aggregation));
				Operation operation = new Operation(contextImpl, 5, s, s, metaData);
				ProbeHandler.fillTimingAndId(contextImpl, operation);
				state.payload = operation;
			}
		}
	}
	
	public void endAggregationTable() {
		flushPending(null);
	}

	/**
	 * Same as recordAggregation, except that the bracketed name comes from the Accessor's table
	 * lookup on the passed object. Both use kind 5.
	 */
	public void recordAggregationTable(int aggregation, Accessor accessor, Object htable) {
		if (contextImpl.isRecording()) {
			ThreadState state = this.threadState();
			if (state.beginNesting()) {
				String s = formatLabel(accessor.getOperationTable(htable), aggregationName(aggregation));
				Operation operation = new Operation(contextImpl, 5, s, s, metaData);
				ProbeHandler.fillTimingAndId(contextImpl, operation);
				state.payload = operation;
			}
		}
	}
	
	/**
	 * Shares flushPending with the other end methods. The pairing with a record method is kept
	 * only by the order of calls on the thread.
	 */
	public void endReadLookup() {
		flushPending(null);
	}
	
	/**
	 * Common exit path. It ends the nesting, times the operation, creates an event carrying its
	 * description, records the payload and adds to both counters. It returns true only when an
	 * operation was emitted, and false when recording is off or nothing was pending.
	 */
	private boolean flushPending(ThreadState state) {
		if (contextImpl.isRecording()) {
			// Callers may pass a state they already fetched, to avoid a second thread-local
			// lookup.
			if (state == null) {
				state = this.threadState();	
			}
			
			Operation operation = state.endNesting(this);
			if (operation != null) {
				operation.calculateTime(contextImpl);
				// createCustomEvent does not take the thread manager, unlike the customEvent call
				// in the lookup and scan-fetch paths.
				BaseProbeEvent event = (BaseProbeEvent)this.contextImpl.createCustomEvent(operation, operation.getKind(), null);
				// takeDescription also clears the stored text, so the description is used only
				// once.
				event.withDescriptor(contextImpl, operation.takeDescription());
				contextImpl.addEvent(event);
				contextImpl.recordPayload(state.threadManager, (PayloadInfo) operation);
				totalExecutionTime.addAndGet(operation.getTime(4));
				operationCount.addAndGet(operation.getCount());
				return true;
			}
			
		}
		return false;
	}
	
	/**
	 * Returns null only for the hbase:meta table. Otherwise it gives "[table] " followed by the
	 * scan summary.
	 */
	private String buildDescription(Accessor accessor, Object get) {
		String table = accessor.getTableName(get);
		if (META_TABLE_NAME.equals(table)) {
			return null;
		} else {
			Object scan = accessor.getScan(get);
			StringBuilder builder = new StringBuilder();
			appendTable(table, builder);
			appendScanRange(accessor, scan, builder);
			return builder.toString();
		}
	}
	
	private void appendTable(String table, StringBuilder builder) {
		builder.append("[").append(table).append("] ");
	}
	
	/**
	 * Builds a comma-separated summary of the scan, then appends ALL_ROWS if no part applied. A
	 * time range of 0 to Long.MAX_VALUE counts as unbounded and is left out. Empty start and stop
	 * rows are also left out. Example: a start row and a filter give "START_ROW, FILTER
	 * PrefixFilter".
	 */
	private void appendScanRange(Accessor accessor, Object scan, StringBuilder builder) {
		boolean nonfirst = false;
		Object timeRange = accessor.getTimeRange(scan);
		Long minTime = accessor.getMinTime(timeRange);
		Long maxTime = accessor.getMaxTime(timeRange);
		// The range counts only when both bounds are non-null and at least one differs from the
		// unbounded pair.
		if (minTime != null && maxTime != null && (minTime.longValue() != 0l || maxTime.longValue() != Long.MAX_VALUE)) {
			appendSeparator(nonfirst, builder);
			builder.append("TIME_RANGE");
			nonfirst = true;
		}
		
		byte[] startRow = accessor.getStartRow(scan);
		if (startRow != null && startRow.length > 0) {
			appendSeparator(nonfirst, builder);
			builder.append("START_ROW");
			nonfirst = true;
		}
		
		byte[] stopRow = accessor.getStopRow(scan);
		if (stopRow != null && stopRow.length > 0) {
			appendSeparator(nonfirst, builder);
			builder.append("STOP_ROW");
			nonfirst = true;
		}
		
		Object filter = accessor.getFilter(scan);
		if (filter != null) {
			appendSeparator(nonfirst, builder);
			builder.append("FILTER ");
			appendFilter(accessor, filter, builder);
			nonfirst = true;
		}
		
		// ALL_ROWS appears only when none of the four parts were appended.
		if (!nonfirst) {
			builder.append("ALL_ROWS");
		}
	}
	
	private void appendSeparator(boolean nonfirst, StringBuilder builder) {
		if (nonfirst) {
			builder.append(", ");
		}
	}
	
	/**
	 * Renders a filter tree by class name. A FilterList becomes a parenthesised list joined by AND
	 * when its operator prints MUST_PASS_ALL and by OR otherwise. The two wrapper filters show
	 * their inner filter in braces, and any other filter shows its simple class name.
	 */
	private void appendFilter(Accessor accessor, Object filter, StringBuilder builder) {
		Class filterClass = filter.getClass();
		String clsName = filterClass.getName();
		if (clsName.equals("org.apache.hadoop.hbase.filter.FilterList")) {
			Object operator = accessor.getFilterOperator(filter);
			List subFilters = accessor.getFilterList(filter);
			// A null sub-filter list appends nothing, which leaves only "FILTER " from the caller.
			if (subFilters != null) {
				builder.append('(');
				boolean nonfirst = false;
				Iterator iterator = subFilters.iterator();
				while (iterator.hasNext()) {
					Object nextSubFilter = iterator.next();
					// Null entries are skipped before the separator, so they never produce a
					// doubled AND or OR.
					if (nextSubFilter != null) {
						if (nonfirst) {
							// Example: two sub-filters under MUST_PASS_ONE give "(PrefixFilter OR
							// PageFilter)".
							if (operator.toString().equals("MUST_PASS_ALL")) {
								builder.append(" AND ");
							} else {
								builder.append(" OR ");
							}
						} else {
							nonfirst = true;
						}
						
						appendFilter(accessor, nextSubFilter, builder);
					}
				}
				
				builder.append(')');
			}
		} else {
			// Classes are compared by exact name, so a subclass of these filters is shown by its
			// simple name without its contents.
			if (clsName.equals("org.apache.hadoop.hbase.filter.WhileMatchFilter")) {
				appendWrappedFilter(accessor, filterClass, accessor.getWhileMatchInner(filter), builder);
			} else if (clsName.equals("org.apache.hadoop.hbase.filter.SkipFilter")) {
				appendWrappedFilter(accessor, filterClass, accessor.getSkipInner(filter), builder);
			} else {
				builder.append(filterClass.getSimpleName());
			}
		}
	}
	
	/**
	 * Prints nothing at all when the inner filter is null. The caller has already written "FILTER
	 * ", so that text stands alone.
	 */
	private void appendWrappedFilter(Accessor accessor, Class<?> filterClass, Object inner, StringBuilder builder) {
		if (inner != null) {
			builder.append(filterClass.getSimpleName()).append(" {");
			appendFilter(accessor, inner, builder);
			builder.append('}');
		}
	}
	
	/**
	 * A null table name is printed as "null" by string concatenation.
	 */
	private String describeOperation(Accessor accessor, Object htable, String operation) {
		String table = accessor.getOperationTable(htable);
		return "[" + table + "] " + operation;
	}
	
	private String describeRowOp(byte[] row, String description) {
		return "[" + this.rowToString(row) + "] " + description;
	}
	
	private String formatLabel(String table, String aggregationName) {
		return "[" + table + "] " + aggregationName;
	}
	
	/**
	 * The codes follow the OPERATION_ constants, and batchName also calls this with 1 and 2.
	 */
	private String operationName(int operation) {
		switch (operation) {
			case OPERATION_EXISTS:
				return "EXISTS";
			case OPERATION_GET:
				return "GET";
			case OPERATION_MUTATE:
				return "MUTATE";
			case OPERATION_APPEND:
				return "APPEND";
			case OPERATION_DELETE:
				return "DELETE";
			default:
				return "<unknown>";
		}
	}
	
	private int eventTypeOf(int operation) {
		switch (operation) {
			case OPERATION_MUTATE:
			case OPERATION_APPEND:
			case OPERATION_DELETE:
				return 3;
			case OPERATION_EXISTS:
			case OPERATION_GET:
			default:
				return 2;
		}
	}
	
	/**
	 * BATCH_KIND_GET and BATCH_KIND_DELETE reuse the operation names GET and DELETE through their
	 * operation codes 1 and 2.
	 */
	private String batchName(int batchKind) {
		switch (batchKind) {
			case BATCH_KIND_BATCH:
				return "BATCH";
			case BATCH_KIND_GET:
				return operationName(1);
			case BATCH_KIND_DELETE:
				return operationName(2);
			default:
				return "<unknown>";
		}
	}
	
	/**
	 * Unknown kinds fall through to 3, the same kind as batches and deletes.
	 */
	private int batchEventType(int batchKind) {
		switch (batchKind) {
			case BATCH_KIND_BATCH:
			case BATCH_KIND_DELETE:
				return 3;
			case BATCH_KIND_GET:
				return 2;
		}
		return 3;
	}
	
	private String aggregationName(int aggregation) {
		switch (aggregation) {
			case AGG_MAX:
				return "MAX";
			case AGG_MIN:
				return "MIN";
			
			case AGG_ROW_COUNT:
				return "ROW_COUNT";
			case AGG_SUM:
				return "SUM";
			case AGG_AVG:
				return "AVG";
			case AGG_STD:
				return "STD";
			case AGG_MEDIAN:
				return "MEDIAN";
		}
		return "<unknown>";
	}
	
	/**
	 * Returns the builder rather than a String so that callers can append more. Sizes above one
	 * take the plural form, for example "[t] BATCH 3 operations".
	 */
	private StringBuilder describeBatch(String op, List batchElements) {
		StringBuilder builder = new StringBuilder(op);
		int batchSize = batchElements.size();
		builder.append(' ');
		builder.append(batchSize);
		if (batchSize > 1) {
			builder.append(" operations");
		} else {
			builder.append(" operation");
		}
		return builder;
	}
	
	/**
	 * A null row gives "<unknown>". If the UTF-8 charset lookup throws, the result is "<error>".
	 */
	private String rowToString(byte[] row) {
		String res;
		if (row != null) {
			try {
				res = new String(row, "UTF-8");
			} catch (UnsupportedEncodingException encodeEx) {
				res = "<error>";
			}
		} else {
			res = "<unknown>";
		}
		
		return res;
	}
	
	/**
	 * One recorded HBase call. The kind selects the event type and the description is handed out
	 * once. BasePayloadInfo gets the type name for the kind followed by the label as its name.
	 */
	protected static class Operation extends BasePayloadInfo {
		
		private int kind;
        private String description;
        
        public Operation(ProbeContext2 impl, int kind, String label, String descr, MetaDataImpl meta) {
        	// The payload name joins the event type name to the label, for example the type name
        	// followed by "[orders] GET".
        	super(impl, meta.getEventMetaData().getTypeName(kind) + label);
        	this.kind = kind;
        	this.description = descr;
        }
        
        private int getKind() {
            return this.kind;
        }
        
        @Override
        public int getType() {
            return -37;
        }
        
        /**
         * The finally block clears the field after the value is returned, so a second call returns
         * null.
         */
        public String takeDescription() {
            try {
                return this.description;
            }
            finally {
                this.description = null;
            }
        }
        
        
	}
	
	/**
	 * Holds the table name (prefix) and scan summary (details) that rememberMapper saves for a
	 * job.
	 */
	private static class MapReduceInfo {
		private String prefix;
		private String details;
		
		private MapReduceInfo(String prefix, String details) {
			this.prefix = prefix;
			this.details = details;
		}
	}
	
	/**
	 * Lazily creates its WeakHashMap on first use. It is reached only through the per-thread
	 * cacheState, so one map is never shared between threads.
	 */
	static class DescriptionCache {
		private Map<Object, String> cache;
		
		public Map<Object, String> getCache() {
            if (this.cache == null) {
                this.cache = new WeakHashMap<Object, String>();
            }
            return this.cache;
        }
	}
	
	/**
	 * Holds this thread's current Operation through the inherited payload holder. beginNesting and
	 * endNesting from the superclass control when the slot is filled and when it is emptied.
	 */
	static class ThreadState extends InterceptorProbeBase.PayloadHolder<Operation> {
        /**
         * Set only by recordPut and cleared only by endScan after a successful flush.
         */
        private boolean pending;
        
        private ThreadState(InterceptorProbeBase base) {
            super(base);
        }
    }
}
