/*
 * Identifies an instrumented call site by an int id, a method id and a type, and formats them as
 * short colon-separated strings: a local form prefixed C1, and a remote form prefixed R1 that adds
 * the agent's instance id. Equality and hashing use the id only.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;

import java.io.Serializable;

public class CallSite implements Serializable {
	private int id;

	private long methodId;
	private int type;

	public CallSite() {
    }

    public CallSite(int id) {
		this.id = id;
	}

    public CallSite(CallSite other) {
        id = other.id;
        methodId = other.methodId;
        type = other.type;
    }

    public long getMethodId() {
		return methodId;
	}

	public void setMethodId(long methodId) {
		this.methodId = methodId;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns this so the call can be chained after a constructor.
	 */
	public CallSite setType(int type) {
		this.type = type;
		return this;
	}

	public int getId() {
		return id;
	}

	/**
	 * Sets the id and the method id but leaves the type unchanged.
	 */
	public void init(int id, long methodId) {
		this.id = id;
		this.methodId = methodId;
	}

	@Override
	public String toString() {
		return getLocalString(id, methodId, type);
	}

	public String getRemoteStringInAgent() {
		return getRemoteString(id, Agent.getInstanceId(), methodId, type);
	}

	/*
	 *  A call site string looks like this:
	 *
	 *  C1:<id>:<method id>:<type>
	 *
	 * All numeric values are encoded base 36
	 */ 
	public static String getLocalString(int id, long methodId, int type) {
		// For id 35, method id 36 and type 2 this gives C1:z:10:2; the type is appended as decimal
		// digits by string concatenation.
		return "C1:" + Integer.toString(id, 36) + ':' +
				Long.toString(methodId, 36) + ':' + type;
	}
	
	/**
	 * Method id and type are written as 0, so id 1 gives R1:1:<instance id in base 36>:0:0.
	 */
	public static String getRemoteString(int id) {
		return getRemoteString(id, Agent.getInstanceId(), 0, 0);
	}
	
	public static String getRemoteString(int id, long methodId) {
		return getRemoteString(id, Agent.getInstanceId(), methodId, 0);
	}

	/*
	 *  A remote call site string looks like this:
	 *
	 *  R1:<id>:<server instance id>:<method id>:<type>
	 *
	 * All numeric values are encoded base 36
	 */ 
	public static String getRemoteString(int id, long serverInstanceId, long methodId,
			int type) {
		return "R1:" + Integer.toString(id, 36) + ':' +
				Long.toString(serverInstanceId, 36) + ':' +
				Long.toString(methodId, 36) + ':' + type;
	}

	/* 
	 *  A remote call site string looks like this:
	 *
	 *  R1:<id>:<server instance id>:<method id>:<type>
	 *
	 */
	public static String getRemoteString(long id, long serverInstanceId, long methodId,
			int type) {
		// Same format as the int overload, but the id is a long, so ids beyond the int range are
		// formatted in full.
		return "R1:" + Long.toString(id, 36) + ':' +
				Long.toString(serverInstanceId, 36) + ':' +
				Long.toString(methodId, 36) + ':' + type;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if ((obj instanceof CallSite) == false)
			return false;
		final CallSite other = (CallSite) obj;
		// Two call sites with the same id but different method ids or types compare equal and hash
		// alike.
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return id;
	}

	private static short swap(short s) {
		int i = s;
		return (short) ((i << 8) | ((i >> 8) & 0xFF));
	}
	
	private static int swap(int i) {
		short hi = (short) i;
		short lo = (short) (i >> 16);
		return swap(hi) << 16 | (swap(lo) & 0xFFFF);
	}

	private static long swap(long l) {
		int hi = (int) l;
		int lo = (int) (l >> 32);
		long lh = swap(hi);
		long hl = swap(lo) & 0xFFFFFFFFL;
		return ((lh << 32) | hl);
	}
}
