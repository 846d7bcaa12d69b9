/*
 * Loads SplitScript objects from script text for SplitDispatcher through XmlProbeLoader and keeps
 * them per index in a static Entry array, so a later call with the same String object at that
 * index returns the stored script.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.scripting.XmlProbeLoader;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.agent.util.JavaVersion;

public class SplitContextImpl implements SplitDispatcher.ScriptLookup {

	public static final SplitContextImpl INSTANCE = new SplitContextImpl();

	private static Entry[] entries = new Entry[20];

	@Override
	public SplitScript findScript(String script, int index) {
		Entry[] entries = SplitContextImpl.entries;
		if ((entries == null) || entries.length <= index) {
			entries = new Entry[index + 10];
			SplitContextImpl.entries = entries;
		}

		Entry entry = entries[index];

		// cached per index, the script text is compared by identity
		if ((entry == null) || (entry.key != script)) {
			// Classes with a null loader, or loaded by the platform loader on Java 9 or later,
			// load scripts through the system class loader instead.
			ClassLoader loader = SplitContextImpl.class.getClassLoader();
			if ((loader == null) || (JavaVersion.isJava9OrLater() && (loader == ClassLoading.getPlatformLoader()))) {
				loader = ClassLoader.getSystemClassLoader();
			}

			// A loaded script that is not a SplitScript throws ClassCastException here, before
			// anything is cached.
			entry = new Entry(script, (SplitScript)XmlProbeLoader.loadScript(script, loader));

			entries[index] = entry;
		}

		return entry.script;
	}

	public static class Entry {
		public final String key;
		public final SplitScript script;

		public Entry(String key, SplitScript script) {
			this.key = key;
			this.script = script;
		}
	}
}
