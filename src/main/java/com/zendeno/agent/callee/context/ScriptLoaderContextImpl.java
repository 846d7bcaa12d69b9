/*
 * Resolves probe script text to ProbeScript objects through XmlProbeLoader for the MethodContext
 * interface. It keeps one loaded script per index in a static array, so repeated calls with the
 * same String object skip loading.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.scripting.MethodContext;
import com.zendeno.agent.probe.scripting.XmlProbeLoader;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.agent.util.JavaVersion;

public class ScriptLoaderContextImpl implements MethodContext {

	public static final ScriptLoaderContextImpl INSTANCE = new ScriptLoaderContextImpl();

	private static Entry[] entries = new Entry[20];

	@Override
	public ProbeScript resolveScript(String script, int index) {
		Entry[] entries = ScriptLoaderContextImpl.entries;
		// An index at or past the end swaps in an empty array of index + 10 slots and drops
		// earlier cached scripts; for example, index 20 on the initial 20 slots gives 30. A
		// negative index passes this check and then throws ArrayIndexOutOfBoundsException on the
		// read below.
		if ((entries == null) || entries.length <= index) {
			entries = new Entry[index + 10];
			ScriptLoaderContextImpl.entries = entries;
		}

		Entry entry = entries[index];

		// cached per index, the script text is compared by identity
		if ((entry == null) || (entry.key != script)) {
			ClassLoader loader = ScriptLoaderContextImpl.class.getClassLoader();
			if ((loader == null) || (JavaVersion.isJava9OrLater() && (loader == ClassLoading.getPlatformLoader()))) {
				loader = ClassLoader.getSystemClassLoader();
			}

			entry = new Entry(script, (ProbeScript)XmlProbeLoader.loadScript(script, loader));

			entries[index] = entry;
		}

		return entry.script;
	}

	public static class Entry {
		public final String key;
		public final ProbeScript script;

		public Entry(String key, ProbeScript script) {
			this.key = key;
			this.script = script;
		}
	}
}
