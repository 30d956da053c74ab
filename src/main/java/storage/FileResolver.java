package storage;

import java.io.File;

/**
 * Resolves file names inside one folder, making the folder when it is missing.
 */
public class FileResolver {

    public final File folder;

    public FileResolver(String folder) {
        this.folder = new File(folder);
    }

    public File resolve(String name) {
        // mkdirs also makes any missing parent folders. It is retried on every call while the
        // folder is absent.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, name);
    }
}
