// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration read from and written to text (UTF-8 files). */
public abstract class FileConfiguration extends MemorySection implements Configuration {
    protected FileConfiguration() {
        super();
    }

    /** Writes saveToString() to the file, creating its folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Reads everything from the reader (and closes it), replacing the current values. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (Reader in = reader) {
            char[] buffer = new char[8192];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                text.append(buffer, 0, read);
            }
        }
        loadFromString(text.toString());
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
