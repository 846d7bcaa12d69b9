/*
 * Turns probe script text into ComplexityScript objects via XmlProbeLoader and caches one result
 * per caller-given index in a static array that every call shares.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.complexity.ComplexityTracker;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.scripting.XmlProbeLoader;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.agent.util.JavaVersion;

public class ComplexityContextImpl implements ComplexityTracker.ScriptLookup {

	public static final ComplexityContextImpl INSTANCE = new ComplexityContextImpl();

	private static Entry[] entries = new Entry[20];

	@Override
	public ComplexityScript resolve(String script, int index) {
		Entry[] entries = ComplexityContextImpl.entries;
		// When the index does not fit, a new array of index + 10 slots replaces the cache; for
		// example, index 25 with 20 slots gives 35. Older entries are not carried over, so they
		// load again later.
		if ((entries == null) || entries.length <= index) {
			entries = new Entry[index + 10];
			ComplexityContextImpl.entries = entries;
		}

		Entry entry = entries[index];

		// cached per index, the script text is compared by identity
		if ((entry == null) || (entry.key != script)) {
			// The class's own loader is swapped for the system class loader when it is null or, on
			// Java 9 or later, when it is the platform loader.
			ClassLoader loader = ComplexityContextImpl.class.getClassLoader();
			if ((loader == null) || (JavaVersion.isJava9OrLater() && (loader == ClassLoading.getPlatformLoader()))) {
				loader = ClassLoader.getSystemClassLoader();
			}

			entry = new Entry(script, (ComplexityScript)XmlProbeLoader.loadScript(script, loader));

			entries[index] = entry;
		}

		return entry.script;
	}

	public static class Entry {
		public final String key;
		public final ComplexityScript script;

		public Entry(String key, ComplexityScript script) {
			this.key = key;
			this.script = script;
		}
	}
}
