/*
 * Reads HBase client and MapReduce objects by reflection: the write buffer and name of a table,
 * the mapper and reducer classes of a Job, and the scan, table name and result cache of scanners.
 * It also reads the time range, start and stop rows and filter of a Scan, and the inner filters of
 * filter wrappers. All handles are resolved once in the static initializer and shared by the
 * single INSTANCE. Each accessor invokes one handle on the object it is given and returns null
 * when that handle is missing or the call or cast fails. Table names are converted by toText.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.jdbc.HBaseProbe;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.agent.util.logging.LogCategory;
import com.zendeno.agent.util.logging.MessageUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class HbaseContextImpl implements HBaseProbe.Accessor {
	public static final HbaseContextImpl INSTANCE = new HbaseContextImpl();

	/**
	 * Each field stays null when its class or member could not be found, and every accessor checks
	 * its own field before use.
	 */
	private static final Method writeBufferMethod;
	private static final Field scannerTableNameField;
	private static final Method scannerGetScanMethod;
	private static final Method scanFilterMethod;
	private static final Method scanTimeRangeMethod;
	private static final Field timeRangeMinStampField;
	private static final Field timeRangeMaxStampField;
	private static final Method scanStartRowMethod;
	private static final Method scanStopRowMethod;
	private static final Method filterListFiltersMethod;
	private static final Method filterListOperatorMethod;
	private static final Method whileMatchFilterMethod;
	private static final Method skipFilterFiltersMethod;
	private static final Method mapperClassMethod;
	private static final Method reducerClassMethod;
	private static final Method tableNameMethod;
	private static final Method clientScannerTableMethod;
	private static final Method clientScannerScanMethod;
	private static final Field clientScannerCacheField;

	static {
		// Each try block covers the members of one class, so a missing class nulls only that group
		// and logs the throwable through MessageUtil.debugOut. Within a group, a failure leaves
		// the lookups made before it in place.
		Method writeBuffer = null;
		try {
			writeBuffer = ReflectionUtil.findMethod(Class.forName("org.apache.hadoop.hbase.client.HTable"), "getWriteBuffer", new Class[0]).value;
		} catch (Throwable e) {
			MessageUtil.debugOut(LogCategory.PROBES, 1, e);
		}
		writeBufferMethod = writeBuffer;

		Method tableName = null;
		try {
			tableName = ReflectionUtil.findMethod(Class.forName("org.apache.hadoop.hbase.client.Table"), "getName", new Class[0]).value;
		} catch (Throwable e) {
			MessageUtil.debugOut(LogCategory.PROBES, 1, e);
		}
		tableNameMethod = tableName;

		Method mapperClass = null;
		Method reducerClass = null;
		try {
			// The mapper and reducer getters come from the MapReduce Job class, so a classpath
			// without that class still yields the other groups' handles.
			Class clazz = Class.forName("org.apache.hadoop.mapreduce.Job");
			mapperClass = ReflectionUtil.findMethod(clazz, "getMapperClass", new Class[0]).value;
			reducerClass = ReflectionUtil.findMethod(clazz, "getReducerClass", new Class[0]).value;
		} catch (Throwable e) {
			MessageUtil.debugOut(LogCategory.PROBES, 1, e);
		}
		mapperClassMethod = mapperClass;
		reducerClassMethod = reducerClass;

		Field scannerTableName = null;
		Method scannerGetScan = null;
		try {
			Class clazz = Class.forName("org.apache.hadoop.hbase.client.ScannerCallable");
			// tableName is read as a field rather than through a getter, so getTableName sees
			// whatever type the field holds and leaves the conversion to toText.
			scannerTableName = ReflectionUtil.findField(clazz, "tableName").value;
			scannerGetScan = ReflectionUtil.findMethod(clazz, "getScan", new Class[0]).value;
		} catch (Throwable e) {
			MessageUtil.debugOut(LogCategory.PROBES, 1, e);
		}
		scannerTableNameField = scannerTableName;
		scannerGetScanMethod = scannerGetScan;

		Method scanTimeRange = null;
		Method scanStartRow = null;
		Method scanStopRow = null;
		Method scanFilter = null;
		try {
			Class clazz = Class.forName("org.apache.hadoop.hbase.client.Scan");
			scanTimeRange = ReflectionUtil.findMethod(clazz, "getTimeRange", new Class[0]).value;
			scanStartRow = ReflectionUtil.findMethod(clazz, "getStartRow", new Class[0]).value;
			scanStopRow = ReflectionUtil.findMethod(clazz, "getStopRow", new Class[0]).value;
			scanFilter = ReflectionUtil.findMethod(clazz, "getFilter", new Class[0]).value;
		} catch (Throwable e) {
			MessageUtil.debugOut(LogCategory.PROBES, 1, e);
		}
		scanTimeRangeMethod = scanTimeRange;
		scanStartRowMethod = scanStartRow;
		scanStopRowMethod = scanStopRow;
		scanFilterMethod = scanFilter;

		Method clientScannerTable = null;
		Method clientScannerScan = null;
		Field clientScannerCache = null;
		try {
			Class clazz = Class.forName("org.apache.hadoop.hbase.client.ClientScanner");
			clientScannerTable = ReflectionUtil.findMethod(clazz, "getTable", new Class[0]).value;
			clientScannerScan = ReflectionUtil.findMethod(clazz, "getScan", new Class[0]).value;
			// The result cache is also read straight from a field, and getResults hands it back
			// without a cast.
			clientScannerCache = ReflectionUtil.findField(clazz, "cache").value;
		} catch (Throwable e) {
			MessageUtil.debugOut(LogCategory.PROBES, 1, e);
		}
		clientScannerTableMethod = clientScannerTable;
		clientScannerScanMethod = clientScannerScan;
		clientScannerCacheField = clientScannerCache;

		Field minStamp = null;
		Field maxStamp = null;
		try {
			Class clazz = Class.forName("org.apache.hadoop.hbase.io.TimeRange");
			// minStamp and maxStamp are read as fields. getMinTime and getMaxTime cast their
			// values to Long, which also works for a primitive long field because Field.get
			// returns it boxed.
			minStamp = ReflectionUtil.findField(clazz, "minStamp").value;
			maxStamp = ReflectionUtil.findField(clazz, "maxStamp").value;
		} catch (Throwable e) {
			MessageUtil.debugOut(LogCategory.PROBES, 1, e);
		}
		timeRangeMinStampField = minStamp;
		timeRangeMaxStampField = maxStamp;

		Method filterListFilters = null;
		Method filterListOperator = null;
		try {
			Class clazz = Class.forName("org.apache.hadoop.hbase.filter.FilterList");
			// getFilterList expects getFilters to return a List; getOperator's result is passed on
			// untyped.
			filterListFilters = ReflectionUtil.findMethod(clazz, "getFilters", new Class[0]).value;
			filterListOperator = ReflectionUtil.findMethod(clazz, "getOperator", new Class[0]).value;
		} catch (Throwable e) {
			MessageUtil.debugOut(LogCategory.PROBES, 1, e);
		}
		filterListFiltersMethod = filterListFilters;
		filterListOperatorMethod = filterListOperator;

		Method whileMatchFilter = null;
		try {
			// WhileMatchFilter and SkipFilter each expose an inner filter through a getFilter
			// method on separate classes. Each has its own try, so one missing class does not null
			// the other.
			whileMatchFilter = ReflectionUtil.findMethod(Class.forName("org.apache.hadoop.hbase.filter.WhileMatchFilter"), "getFilter", new Class[0]).value;
		} catch (Throwable e) {
			MessageUtil.debugOut(LogCategory.PROBES, 1, e);
		}
		whileMatchFilterMethod = whileMatchFilter;

		Method skipFilterFilters = null;
		try {
			skipFilterFilters = ReflectionUtil.findMethod(Class.forName("org.apache.hadoop.hbase.filter.SkipFilter"), "getFilter", new Class[0]).value;
		} catch (Throwable e) {
			MessageUtil.debugOut(LogCategory.PROBES, 1, e);
		}
		skipFilterFiltersMethod = skipFilterFilters;
	}

	@Override
	public List getOperations(Object table) {
		// Pattern shared by every accessor below: a null handle goes straight to returning null,
		// and any failure of invoke or of the cast is logged and also ends in null. A null result
		// can therefore mean a missing member, a failed call, or a genuine null value.
		if (writeBufferMethod != null) {
			try {
				// If getWriteBuffer returns something other than a List, the cast throws
				// ClassCastException, and the catch turns that into null as well.
				return (List) writeBufferMethod.invoke(table, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Class getMapperClass(Object job) {
		if (mapperClassMethod != null) {
			try {
				return (Class) mapperClassMethod.invoke(job, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Class getReducerClass(Object job) {
		if (reducerClassMethod != null) {
			try {
				return (Class) reducerClassMethod.invoke(job, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public String getTableName(Object scanner) {
		if (scannerTableNameField != null) {
			try {
				// Example: a byte[] field holding the UTF-8 bytes of orders comes back as the
				// String orders, and a null field value gives null.
				return toText(scannerTableNameField.get(scanner));
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Object getScan(Object scanner) {
		if (scannerGetScanMethod != null) {
			try {
				return scannerGetScanMethod.invoke(scanner, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Object getTimeRange(Object scan) {
		if (scanTimeRangeMethod != null) {
			try {
				return scanTimeRangeMethod.invoke(scan, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Long getMinTime(Object timeRange) {
		if (timeRangeMinStampField != null) {
			try {
				// Passing a null timeRange makes Field.get throw for an instance field; that is
				// caught and ends in null.
				return (Long) timeRangeMinStampField.get(timeRange);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Long getMaxTime(Object timeRange) {
		if (timeRangeMaxStampField != null) {
			try {
				return (Long) timeRangeMaxStampField.get(timeRange);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public byte[] getStartRow(Object scan) {
		if (scanStartRowMethod != null) {
			try {
				// The byte[] row key is returned without decoding, unlike table names.
				return (byte[]) scanStartRowMethod.invoke(scan, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public byte[] getStopRow(Object scan) {
		if (scanStopRowMethod != null) {
			try {
				return (byte[]) scanStopRowMethod.invoke(scan, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Object getFilter(Object scan) {
		if (scanFilterMethod != null) {
			try {
				return scanFilterMethod.invoke(scan, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public List getFilterList(Object filterList) {
		if (filterListFiltersMethod != null) {
			try {
				return (List) filterListFiltersMethod.invoke(filterList, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Object getFilterOperator(Object filterList) {
		if (filterListOperatorMethod != null) {
			try {
				// The operator comes back as a plain Object, and its type is left to the caller.
				return filterListOperatorMethod.invoke(filterList, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Object getWhileMatchInner(Object whileMatchFilter) {
		if (whileMatchFilterMethod != null) {
			try {
				return whileMatchFilterMethod.invoke(whileMatchFilter, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Object getSkipInner(Object skipFilter) {
		if (skipFilterFiltersMethod != null) {
			try {
				return skipFilterFiltersMethod.invoke(skipFilter, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public String getOperationTable(Object table) {
		if (tableNameMethod != null) {
			try {
				// getOperationTable reads a Table's name through getName, while getTableName and
				// getScanTable take other routes; all three pass the result through toText.
				return toText(tableNameMethod.invoke(table, ReflectionUtil.NO_ARGS));
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public String getScanTable(Object clientScanner) {
		if (clientScannerTableMethod != null) {
			try {
				// Unlike getScanParams, which returns the Scan object itself, this converts the
				// ClientScanner's table through toText.
				return toText(clientScannerTableMethod.invoke(clientScanner, ReflectionUtil.NO_ARGS));
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Object getScanParams(Object clientScanner) {
		if (clientScannerScanMethod != null) {
			try {
				return clientScannerScanMethod.invoke(clientScanner, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	@Override
	public Object getResults(Object clientScanner) {
		if (clientScannerCacheField != null) {
			try {
				return clientScannerCacheField.get(clientScanner);
			} catch (Throwable e) {
				MessageUtil.debugOut(LogCategory.PROBES, 10, e);
			}
		}
		return null;
	}

	/**
	 * Converts a reflected table name to text: byte arrays decode as UTF-8, other objects use
	 * toString, and null stays null.
	 */
	private static String toText(Object obj) {
		String text = null;
		if (obj instanceof byte[]) {
			try {
				return new String((byte[]) obj, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this branch is not expected to run.
				return "<error>";
			}
		}
		if (obj != null) {
			text = obj.toString();
		}
		return text;
	}
}
