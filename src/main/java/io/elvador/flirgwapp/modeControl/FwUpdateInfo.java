/*
 * Supplies the bundled firmware image from a raw resource, along with fixed version values
 * returned by the getters.
 */
package io.elvador.flirgwapp.modeControl;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FwUpdateInfo {
    final static int version = 109;
    final static String displayStr = "V1.0.9";

    /**
     * Reads the whole resource on each call and returns null if reading fails.
     */
    public byte[] fwData() {
        byte[] fileData = null;
        try (InputStream is = AppSystem.getContext().getResources().openRawResource(R.raw.fw_data)) {
            fileData = convertStreamToByteArray(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileData;
    }

    /**
     * Copies the stream in 10 KB chunks until read returns 0 or -1. The stream is left open for
     * the caller to close.
     */
    public static byte[] convertStreamToByteArray(InputStream is) throws IOException {
        int BUFFER_SIZE = 10 * 1024;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int size = 0;
        while ((size = is.read(buffer, 0, buffer.length)) > 0) {
            baos.write(buffer, 0, size);
        }
        return baos.toByteArray();
    }

    public String displayStr() {
        return displayStr;
    }

    public int verison() {
        return version;
    }
}
