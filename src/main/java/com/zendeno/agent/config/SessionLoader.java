/*
 * Loads one session from the XML configuration and keeps compiled script classes as bytes.
 * loadSessionFromBytes resets earlier state on a reload and calls loadSession, which picks the
 * session by id, replaces compiledScripts from the session's packed element, then configures
 * triggers, script probes, split methods and complexity methods. transformClass, putCompiledClass
 * and addCompiledScripts add to compiledScripts, and loadScript defines and instantiates classes
 * from it through scriptLoader. writeFileEntries and extractFiles use the same count, names,
 * lengths, bytes layout that readCompiledScripts parses.
 */
package com.zendeno.agent.config;

import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.complexity.ComplexityTracker;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeManager;
import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.probe.scripting.XmlProbeLoader;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.EncodingUtil;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.DefinedClassCache;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class SessionLoader 
{
	public static final boolean debugCompiledClasses = Boolean.getBoolean("zendeno.debugCompiledClasses");
	private static final boolean debugTransformations = Boolean.getBoolean("zendeno.debugTransformations");
	/**
	 * Keys are qualifiedName results such as com.zendeno.agent.Foo; unpackCompiledScripts replaces
	 * the whole map while the synchronized methods add to it.
	 */
	public static Map<String, byte[]> compiledScripts = new HashMap<String, byte[]>();
	// prefix prepended to the names of compiled script classes
	private static final String packagePrefix = "com.zendeno.agent.";
	public static DefinedClassCache scriptLoader = new DefinedClassCache();
	/**
	 * Set by the first loadSessionFromBytes call even when that load fails; once true, later loads
	 * reset probes and triggers first, and flushInterceptors takes effect.
	 */
	public static boolean sessionActive = false;
	private static XMLElement sessionElement;
	private static int transformationCount;

	/**
	 * An IOException while reading the session or finding its children is printed as a warning and
	 * yields null, before any trigger or probe is configured. The configuration steps after the
	 * try run outside it, so their exceptions reach the caller.
	 */
	public static XMLElement loadSession(int sessionIndex, String sessionFile, int[] splitTrackingIds, 
		int[] complexityTrackingIds, String sessionContents, boolean reloadingSession) throws IOException
	{
		XMLElement session, triggers, scriptProbes, splitMethods, complexityMethods; 
		try
		{
			session = readSessionElement(sessionIndex, sessionFile, sessionContents);
			unpackCompiledScripts(session);
			triggers = ConfigKeys.getChildElement(session, ConfigKeys.triggers);
			scriptProbes = ConfigKeys.getChildElement(session, ConfigKeys.scriptProbes);
			splitMethods = ConfigKeys.getChildElement(session, ConfigKeys.splitMethods);
			complexityMethods = ConfigKeys.getChildElement(session, ConfigKeys.complexityMethods);
		}
		catch(IOException e)
		{
			System.err.println("ZendeNo> Warning: " + e.getMessage());
			System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
			return null;
		}
		TriggerManager.readTriggers(triggers, reloadingSession);
		if (scriptProbes != null)
			XmlProbeLoader.loadAll(scriptProbes.getChildren());
		SplitDispatcher.configure(splitMethods, splitTrackingIds);
		ComplexityTracker.configure(complexityMethods, complexityTrackingIds);
		ProbeHandler.getJavaCollector().interceptorMapComplete = true;

		return session;
	}

	/**
	 * Decodes the element text with EncodingUtil, gunzips it and parses the result into a new map
	 * that replaces compiledScripts. When the element is missing, empty, undecodable or
	 * decompresses to nothing, or any Throwable occurs, the previous map stays and only a message
	 * is printed.
	 */
	private static void unpackCompiledScripts(XMLElement sessionElement)
	{
		if (sessionElement != null)
		{
			try
			{
				XMLElement compiledScriptsElement = ConfigKeys.getChildElement(sessionElement, ConfigKeys.compiledScripts);
				if (compiledScriptsElement != null)
				{
					String content = compiledScriptsElement.getContent();
					if (content != null && content.length() > 0)
					{
						byte[] compressed = EncodingUtil.decode(content);
						if (compressed != null)
						{
							InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed));
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							JavaVersion.copyStream(in, new DataOutputStream(out));
							in.close();
							out.close();
							if (out.size() > 0)
								compiledScripts = readCompiledScripts(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
							else if (debugCompiledClasses)
								System.err.println("ZendeNo> decompressed compiledScripts element empty");
						}
						else if (debugCompiledClasses)
							System.err.println("ZendeNo> compiledScripts element could not be decoded");
					}
					else if (debugCompiledClasses)
						System.err.println("ZendeNo> compiledScripts element empty");
				}
				else if (debugCompiledClasses)
					System.err.println("ZendeNo> No compiledScripts element");
			}
			catch (Throwable e)
			{
				System.err.println("ZendeNo> Cannot unpack compiled scripts.");
				e.printStackTrace();
			}
		}
		else if (debugCompiledClasses)
			System.err.println("ZendeNo> session element not found");
		// Clears the loader cache on every path, including failures and a null session.
		scriptLoader.clearCache();
	}

	/**
	 * Parses the file named by sessionFile, falling back to sessionContents when no file is given
	 * or, if contents exist, when reading the file fails. The first child of sessions whose id
	 * equals the decimal text of sessionIndex is returned, so index 3 matches id="3" but not
	 * id="03".
	 */
	private static XMLElement readSessionElement(int sessionIndex, String sessionFile, String sessionContents) throws IOException
	{
		XMLElement xml = new XMLElement();
		if (sessionFile != null)
		{
			try 
			{
				Reader reader = new BufferedReader(new FileReader(sessionFile));
				try
				{
					xml.parseFromReader(reader);
				}
				finally
				{
					reader.close();
				}
			} 
			catch (IOException e) 
			{
				if (sessionContents == null)
					throw e;
				e.printStackTrace();
				xml.parseString(sessionContents);
			}
		}
		else
			xml.parseString(sessionContents);
		
		XMLElement sessions = ConfigKeys.getChildElement(xml, ConfigKeys.sessions);
		if (sessions == null)
			throw new IOException("Could not find sessions element");
		
		Vector c = sessions.getChildren();
		for (int i = 0; i < c.size(); i++) 
		{
			XMLElement child = (XMLElement) c.get(i);
			if (child.getAttribute("id").equals(String.valueOf(sessionIndex)))
			{
				return child;
			}
		}
		
		throw new IOException("Could not find session with id " + sessionIndex);
	}

	/**
	 * Builds the target class's bytes from the source's bytes once: if the target is already
	 * present nothing happens, and a missing source is logged, not thrown. Name Foo and target
	 * FooEnter read com.zendeno.agent.Foo and store com.zendeno.agent.FooEnter; a null transformer
	 * result stores nothing and is not counted.
	 */
	public static synchronized void transformClass(String name, String targetClassName, ClassTransformer transformer)
	{
		String qualifiedTarget = qualifiedName(targetClassName);
		if (!compiledScripts.containsKey(qualifiedTarget))
		{
			String qualifiedSource = qualifiedName(name);
			byte[] source = compiledScripts.get(qualifiedSource);
			if (source == null)
				ProbeErrorLogger.logMessage("did not find class file " + qualifiedSource + " for transformation.");
			else
			{
				byte[] transformed = transformer.transform(qualifiedSource, qualifiedTarget, source);
				if (transformed != null)
				{
					compiledScripts.put(qualifiedTarget, transformed);
					transformationCount++;
				}
			}
		}
		if (debugTransformations)
			System.setProperty("zendeno.transformations", String.valueOf(transformationCount));
	}

	public static synchronized void putCompiledClass(String name, byte[] data) 
	{
		compiledScripts.put(qualifiedName(name), data);
	}

	/**
	 * Defines the class under its prefixed name with parentClassLoader as parent and creates it
	 * through the no-argument constructor; a class that is not a Script fails at the cast.
	 */
	public static synchronized Script loadScript(String className, ClassLoader parentClassLoader) throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		return (Script) scriptLoader.loadClass(qualifiedName(className), compiledScripts, parentClassLoader).newInstance();
	}

	public static String qualifiedName(String className)
	{
		return packagePrefix + className;
	}

	// format: entry count, then name and length of each entry, then the bytes of each entry
	private static Map<String, byte[]> readCompiledScripts(DataInputStream distream) throws IOException
	{
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		int count = distream.readInt();
		if (debugCompiledClasses)
			System.err.println("ZendeNo> found " + count + " compiled scripts");
		String[] names = new String[count];
		int[] lengths = new int[count];
		for (int i = 0; i < count; i++)
		{
			names[i] = stripClassSuffix(distream.readUTF());
			lengths[i] = distream.readInt();
		}
		for (int i = 0; i < count; i++)
		{
			if (debugCompiledClasses)
				System.err.println("ZendeNo> reading script " + names[i] + " with length " + lengths[i]);
			byte[] data = new byte[lengths[i]];
			distream.readFully(data);
			map.put(qualifiedName(names[i]), data);
		}
		return map;
	}

	/**
	 * Drops only a trailing .class, six characters: Foo.class gives Foo, Foo.java is returned
	 * unchanged.
	 */
	public static String stripClassSuffix(String str)
	{
		if (str.endsWith(".class"))
			return str.substring(0, str.length() - 6);
		return str;
	}

	// same format as read by readCompiledScripts, only regular files are written
	private static void writeFiles(DataOutput out, int count, File[] files) throws IOException
	{
		// count must equal the number of regular files in files, since the reader expects exactly
		// that many name and length pairs; writeFileEntries computes it that way.
		out.writeInt(count);
		for (File file : files)
		{
			if (file.isFile())
			{
				out.writeUTF(file.getName());
				out.writeInt((int) file.length());
			}
		}
		for (File file : files)
		{
			if (file.isFile())
			{
				FileInputStream in = new FileInputStream(file);
				try
				{
					JavaVersion.copyStream(in, out);
				}
				finally
				{
					in.close();
				}
			}
		}
	}

	/**
	 * Writes nothing at all, not even a zero count, when files is null or holds no regular file,
	 * and reports that by returning false.
	 */
	public static boolean writeFileEntries(DataOutput out, File[] files) throws IOException
	{
		int count = 0;
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isFile())
					count++;
			}
			if (count > 0)
				writeFiles(out, count, files);
		}
		return count > 0;
	}

	public static void extractFiles(DataInput in, File directory) throws IOException
	{
		int count = in.readInt();
		String[] names = new String[count];
		int[] lengths = new int[count];
		for (int i = 0; i < count; i++)
		{
			names[i] = in.readUTF();
			lengths[i] = in.readInt();
		}
		if (count > 0)
			directory.mkdirs();
		for (int i = 0; i < count; i++)
		{
			byte[] data = new byte[lengths[i]];
			in.readFully(data);
			FileOutputStream out = new FileOutputStream(resolveEntry(directory, names[i]));
			try
			{
				out.write(data);
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Accepts a name only when its canonical path lies under the canonical directory, so for
	 * /data/out the name ../x throws IOException. The added trailing separator keeps
	 * /data/outside/x from passing the prefix test.
	 */
	private static File resolveEntry(File directory, String name) throws IOException
	{
		String basePath = directory.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		File target = new File(directory, name).getCanonicalFile();
		if (!target.getPath().startsWith(basePath))
			throw new IOException("Invalid entry name " + name);
		return target;
	}

	public static void flushInterceptors()
	{
		if (sessionActive)
		{
			XmlProbeLoader.dispatcher.flush();
			TriggerManager.INTERCEPTOR.flush();
		}
	}

	public static synchronized XMLElement loadSessionFromBytes(int sessionIndex, byte[] bytes, String xmlString,
		int[] splitMethodTrackerIds, int[] complexityMethodTrackerIds)
	{
		if (sessionActive)
		{
			// clear previous interceptors and triggers before loading a new session
			ProbeManager.reset();
			TriggerManager.reset();
			scriptLoader = new DefinedClassCache();
		}
		// Read before sessionActive is set, so the first load passes false as reloadingSession and
		// later loads pass true.
		boolean enableTriggers = sessionActive;

		sessionActive = true;
		try
		{
			// bytes, when present, become the string used as sessionFile, the path tried first,
			// with xmlString as fallback contents. Any exception, including ones from trigger or
			// probe setup, leaves sessionElement null.
			sessionElement = loadSession(sessionIndex, bytes != null ? JavaVersion.bytesToString(bytes) : null,
				splitMethodTrackerIds, complexityMethodTrackerIds, xmlString, enableTriggers);
		}
		catch(Exception e)
		{
			sessionElement = null;
			e.printStackTrace();
		}

		return sessionElement;
	}

	public static synchronized void addCompiledScripts(Map<String, byte[]> scriptMap)
	{
		// Overwrites same-named entries and clears the loader cache; keys are stored as given,
		// without qualifiedName. A null or empty map changes nothing.
		if (scriptMap != null && !scriptMap.isEmpty())
		{
			compiledScripts.putAll(scriptMap);
			scriptLoader.clearCache();
		}
	}

	public interface ClassTransformer
	{
		/**
		 * Receives the prefixed source and target names and the source bytes; returning null makes
		 * transformClass store nothing.
		 */
		byte[] transform(String name, String targetClassName, byte[] bytes);
	}

}
