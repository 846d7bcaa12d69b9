/*
 * Holds a named group of files in memory and serialises groups to and from a data stream. The
 * stream form is the name as UTF, an entry count, then each FileEntry; writeAll adds a group count
 * in front. readAll rebuilds each group through the class's public DataInput constructor, so a
 * subclass that adds its own fields must read them there in the order its writeTo writes them.
 * readAll also registers every entry's bytes with SessionLoader.
 */
package com.zendeno.agent.bundle;

import com.zendeno.agent.config.SessionLoader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBundle {
    private final String name;
    /**
     * Package-visible so readAll can reach the entries of any subclass instance.
     */
    final FileEntry[] entries;

    public FileBundle(String name, File[] files) throws IOException {
        this.name = name;
        entries = new FileEntry[files.length];
        for (int j = 0; j < files.length; j++) {
            entries[j] = new FileEntry(files[j]);
        }
    }

    public FileBundle(DataInput dataInput) throws IOException {
        name = dataInput.readUTF();
        int count = dataInput.readInt();
        // A negative count is rejected before anything is read or allocated.
        if (count < 0) {
            throw new IOException("Invalid entry count: " + count);
        }
        List<FileEntry> entryList = new ArrayList<FileEntry>();
        for (int i = 0; i < count; i++) {
            entryList.add(new FileEntry(dataInput));
        }
        entries = entryList.toArray(new FileEntry[0]);
    }

    public void writeTo(DataOutput output) throws IOException {
        output.writeUTF(name);
        output.writeInt(entries.length);
        for (FileEntry entry : entries) {
            entry.writeTo(output);
        }
    }

    public String getName() {
        return name;
    }

    public static <T extends FileBundle> void readAll(DataInput input, Collection<T> collection, Class<T> clazz) throws IOException {
        int count = input.readInt();
        // A count of zero or less reads nothing more and registers no scripts.
        if (count > 0) {
            try {
                Constructor<T> constructor = clazz.getConstructor(DataInput.class);
                // Entries from all groups share one map, so a later entry whose derived key equals
                // an earlier one replaces its bytes.
                Map<String, byte[]> scriptMap = new HashMap<String, byte[]>();
                for (int i = 0; i < count; i++) {
                    T contentFile = constructor.newInstance(input);
                    collection.add(contentFile);
                    for (FileEntry entry : contentFile.entries) {
                        scriptMap.put(SessionLoader.qualifiedName(SessionLoader.stripClassSuffix(entry.getName())), entry.getContent());
                    }
                }
                // Scripts are registered once, after every group is read; a reflection failure
                // below prints its trace, skips this call and leaves the stream part way through.
                SessionLoader.addCompiledScripts(scriptMap);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public static void writeAll(DataOutput out, Collection<? extends FileBundle> collection) throws IOException {
        // Writes the count that readAll expects before the groups themselves.
        out.writeInt(collection.size());
        for (FileBundle contentFile : collection) {
            contentFile.writeTo(out);
        }
    }
}
