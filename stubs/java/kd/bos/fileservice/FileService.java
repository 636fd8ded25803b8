// Stand-in for the platform's file service: files kept under a folder of this machine.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    /** Each part of the path is URL-encoded on disk, so any locale can write a Chinese file name. */
    private Path file(String path) {
        Path f = root;
        for (String part : path.split("[/\\\\]+")) {
            try {
                f = part.isEmpty() ? f : f.resolve(URLEncoder.encode(part, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new UncheckedIOException(e);
            }
        }
        return f;
    }

    public String getRealPath(String path) {
        return file(path).toString();
    }

    /** The file's URL on this machine. */
    public String getUrl(String path) {
        return file(path).toUri().toString();
    }

    public FileService getFileServiceExt() {
        return this;
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the item's bytes at its path, which is returned. */
    public String upload(FileItem item) {
        try {
            Path f = file(item.getPath());
            Files.createDirectories(f.getParent());
            Files.copy(item.getInputStream(), f, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
