package com.zendeno.attach.jfr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The settings of a JFR recording that jpenable starts: a base configuration of the JVM (e.g. "default" or
 * "profile"), custom settings as the XML of a .jfc file, and the maximum size.
 */
public class JfrSettings {

    private final String settingsXml;
    private final String baseSettings;
    private final long maxSize;

    /**
     * @param settingsXml the content of a .jfc file, null for none
     * @param baseSettings the name or path of a JFR configuration, null for the JVM's default
     * @param maxSize the maximum size of the recording in bytes, 0 for no limit
     */
    public JfrSettings(String settingsXml, String baseSettings, long maxSize) {
        this.settingsXml = settingsXml;
        this.baseSettings = baseSettings;
        this.maxSize = maxSize;
    }

    /**
     * Writes the custom settings to a temporary .jfc file that the JVM reads when the recording starts.
     * @return the file, null if there are no custom settings; the caller deletes it
     */
    public File createSettingsFile() throws IOException {
        if (settingsXml == null || settingsXml.trim().isEmpty()) {
            return null;
        }
        File file = File.createTempFile("zendeno_jfr_", ".jfc");
        Files.write(file.toPath(), settingsXml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Adds the arguments of the JFR.start command for these settings.
     * @param settingsFile the file from {@link #createSettingsFile()}
     */
    public void appendArguments(List<String> arguments, File settingsFile) {
        StringBuilder settings = new StringBuilder();
        if (baseSettings != null && !baseSettings.isEmpty()) {
            settings.append(baseSettings);
        }
        if (settingsFile != null) {
            settings.append(settings.length() > 0 ? "," : "").append(settingsFile.getAbsolutePath());
        }
        if (settings.length() > 0) {
            arguments.add("settings=" + settings);
        }
        if (maxSize > 0) {
            arguments.add("maxsize=" + maxSize);
        }
    }
}
