package com.epson.moverio.updatetool.dfu;

import com.epson.moverio.updatetool.utility.ResApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A DfuSe firmware file bundled as a raw resource: an 11-byte prefix ("DfuSe", version, image
 * size, target count), the targets that DFUTarget.parse reads, and a 16-byte suffix.
 */
public class DFUFile {
    private static final String PREFIX = "DfuSe";

    public List<DFUTarget> targets;

    /**
     * Reads the raw resource and fills targets. Throws IOException when the resource is missing,
     * is not a DfuSe file, or its targets run past the end of the data.
     */
    public void open(int rawResId) throws IOException {
        byte[] bytes;
        try (InputStream is = ResApplication.getContext().getResources().openRawResource(rawResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int len;
            while ((len = is.read(buff)) >= 0) {
                out.write(buff, 0, len);
            }
            bytes = out.toByteArray();
        } catch (RuntimeException e) {
            throw new IOException("firmware resource not found", e);
        }
        if (bytes.length < 11 || !PREFIX.equals(new String(bytes, 0, 5, StandardCharsets.US_ASCII))) {
            throw new IOException("not a DfuSe file");
        }
        int targetCount = bytes[10] & 0xff;
        try {
            targets = DFUTarget.parse(bytes, targetCount);
        } catch (RuntimeException e) {
            throw new IOException("broken DfuSe file", e);
        }
    }
}
