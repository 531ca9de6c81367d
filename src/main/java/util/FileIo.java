package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileIo {
    private FileIo() {}

    public static byte[] a(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
