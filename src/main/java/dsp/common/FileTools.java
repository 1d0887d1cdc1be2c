package dsp.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Static file helpers.
 */
public class FileTools {

    private FileTools() {
    }

    /**
     * Creates the directory and its missing parents; an existing directory is left as it is.
     * Never throws: a directory that cannot be made shows up when a file is written in it.
     */
    public static void createDir(String path) {
        if (path != null) {
            // The result of mkdirs is ignored. A failure surfaces only on the first write.
            new File(path).mkdirs();
        }
    }

    /**
     * Closes the stream if it is not null and ignores an IOException from closing.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Any close error other than an IOException still propagates.
            closeable.close();
        } catch (IOException e) {
            // nothing to do: the stream is unusable either way
        }
    }

    /**
     * Writes the text (UTF-8) to path, replacing the file and creating its parent directories.
     * An IOException becomes a RuntimeException naming the file.
     */
    public static void writeText(String path, String text) {
        writeBytes(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the bytes to path, replacing the file and creating its parent directories. An
     * IOException becomes a RuntimeException naming the file.
     */
    public static void writeBytes(String path, byte[] data) {
        try {
            Path file = Path.of(path);
            // The path is made absolute first, because a bare name like "a.txt" has no parent of
            // its own. Its parent is then the working directory.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                // createDirectories does nothing for directories that already exist.
                Files.createDirectories(parent);
            }
            // With no options, Files.write creates the file or truncates an existing one.
            Files.write(file, data);
        } catch (IOException e) {
            // The path is kept in the message, since the IOException message may not name it.
            throw new RuntimeException("Cannot write " + path + ": " + e.getMessage(), e);
        }
    }
}
