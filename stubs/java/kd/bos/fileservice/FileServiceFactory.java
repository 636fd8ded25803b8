// Stand-in for the platform: the attachment file service, in a temporary folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileServiceFactory {
    private static FileService service;

    public static synchronized FileService getAttachmentFileService() {
        if (service == null) {
            try {
                service = new FileService(Files.createTempDirectory("host-files"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return service;
    }
}
