/*
 * Walks a probe path of jar files and directories separated by File.pathSeparator, reading each
 * class file through ProbeClassReader and keeping every reader that comes back non-null under its
 * class name. Scanning happens entirely in the constructor; getUrls and getClasses then return the
 * collected URLs, in path order, and the map. A failure in one element is printed to standard
 * error and the scan moves on to the next element; a class found twice keeps the reader read last.
 */
package com.zendeno.agent.probe.injected.scan;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Collects all the {@link ProbeClassReader} objects found on the probe class path.
 */
public class ClassPathScanner {
    private static final int CLASS_SUFFIX_LENGTH = ".class".length();

    private final Map<String, ProbeClassReader> classes = new HashMap<String, ProbeClassReader>();
    private final List<URL> urls = new ArrayList<URL>();
    /**
     * Paths of classes to accept, relative to the root and without .class, such as com/x/P; an
     * empty set accepts every class.
     */
    private final Set<String> packageFilter;

    public ClassPathScanner(String probePath, Set<String> packageFilter) {
        this.packageFilter = packageFilter;
        scan(probePath);
    }

    public URL[] getUrls() {
        return urls.toArray(new URL[0]);
    }

    public Map<String, ProbeClassReader> getClasses() {
        return classes;
    }

    private void scan(String probePath) {
        try {
            if (probePath != null) {
                StringTokenizer tok = new StringTokenizer(probePath, File.pathSeparator);
                while (tok.hasMoreTokens()) {
                    String classPathElement = tok.nextToken();
                    try {
                        // An element counts as a jar only by its .jar ending; any other element
                        // must be an existing directory.
                        if (classPathElement.endsWith(".jar")) {
                            if (!new File(classPathElement).isFile()) {
                                System.err.println("ZendeNo> Warning: the probe class path element "
                                        + classPathElement + " does not point to an existing file.");
                            } else {
                                // The URL is added before scanning, so it stays listed even when
                                // reading a class in it fails.
                                addUrl(classPathElement);
                                scanJar(classPathElement);
                            }
                        } else {
                            if (!new File(classPathElement).isDirectory()) {
                                System.err.println("ZendeNo> Warning: the probe class path element "
                                        + classPathElement + " does not point to an existing directory.");
                            } else {
                                // Trailing separators are stripped so matchesFilter's substring
                                // starts just past the separator: with root probes/, the file
                                // probes/com/x/P.class gives com/x/P.
                                while (classPathElement.endsWith("/") || classPathElement.endsWith("\\")) {
                                    classPathElement = classPathElement.substring(0, classPathElement.length() - 1);
                                }
                                addUrl(classPathElement);
                                scanDirectory(classPathElement, new File(classPathElement));
                            }
                        }
                    } catch (Throwable t) {
                        System.err.println("ZendeNo> Error: could not scan probe class path element " + classPathElement);
                        System.err.println("ZendeNo> " + t);
                        t.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            System.err.println("ZendeNo> Error: could not scan probe class path " + probePath);
            System.err.println("ZendeNo> " + t);
            t.printStackTrace();
        }
    }

    private void addUrl(String path) throws MalformedURLException {
        urls.add(new File(path).toURI().toURL());
    }

    private void scanDirectory(String directory, File dir) throws Throwable {
        // listFiles gives null when the directory can't be read, which skips it.
        File[] children = dir.listFiles();
        if (children != null) {
            // Sorting by path keeps the reading order, and so which duplicate wins, the same
            // between runs over the same files.
            Arrays.sort(children);
            for (File file : children) {
                if (file.isFile()) {
                    if (isClassFile(file.getName()) && matchesFilter(directory, file)) {
                        InputStream in = new BufferedInputStream(new FileInputStream(file));
                        try {
                            readClass(in, file.getAbsolutePath());
                        } finally {
                            in.close();
                        }
                    }
                } else if (file.isDirectory()) {
                    // The root directory string is passed down unchanged, so filter paths stay
                    // relative to the root.
                    scanDirectory(directory, file);
                }
            }
        }
    }

    private boolean matchesFilter(String directory, File file) {
        if (packageFilter.isEmpty()) {
            return true;
        }
        String fullPath = file.getPath();
        // Cuts the root plus one separator from the front and .class from the end.
        String relativePath = fullPath.substring(directory.length()+1, fullPath.length()-CLASS_SUFFIX_LENGTH);
        return packageFilter.contains(normalizeSeparators(relativePath));
    }

    private static String normalizeSeparators(String path) {
        // Backslash-separated file system paths are brought into the slash form the filter entries
        // use.
        return path.replace('\\', '/');
    }

    private void scanJar(String classPathElement) throws Throwable {
        ZipFile jf = new ZipFile(classPathElement);
        try {
            Enumeration<? extends ZipEntry> en = jf.entries();
            while (en.hasMoreElements()) {
                ZipEntry ze = en.nextElement();
                String path = ze.getName();
                if (isClassFile(path)) {
                    // Jar entry names already include the package path, so only .class is cut off
                    // before the filter check.
                    if (packageFilter.isEmpty() || packageFilter.contains(normalizeSeparators(path.substring(0, path.length()-CLASS_SUFFIX_LENGTH)))) {
                        readClass(jf.getInputStream(ze), path);
                    }
                }
            }
        } finally {
            // Closing in finally releases the archive even when reading a class throws.
            jf.close();
        }
    }

    private void readClass(InputStream in, String path) throws Throwable {
        ProbeClassReader reader = ProbeClassReader.read(in, path);
        if (reader != null) {
            classes.put(reader.getClassName(), reader);
        }
    }

    private static boolean isClassFile(String path) {
        // Names equal to module-info.class or package-info.class are skipped even though they end
        // in .class.
        return path.endsWith(".class") && !path.equals("module-info.class")
                && !path.equals("package-info.class");
    }
}
