/*
 * Copies a classpath resource into a directory, creating the directory first and replacing any
 * file already there under that name.
 */
package utils.acml;

import dsp.common.Calc;
import dsp.common.FileTools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Copies a file shipped in the jar's resources into a folder.
 */
public class CopyResource {

    public static void copyFromResourcesToWorkingDir(String resource, String dir, String fileName)
            throws IOException {
        // The leading slash looks the name up from the classpath root, not from this class's
        // package; try-with-resources closes the stream.
        try (InputStream in = CopyResource.class.getResourceAsStream("/" + resource)) {
            if (in == null) {
                throw new IOException("Resource " + resource + " is not in the jar");
            }
            FileTools.createDir(dir);
            Files.copy(in, Paths.get(Calc.fullfile(dir, fileName)), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
