/*
 * Static file helpers: write copies a stream into a file in 1024-byte chunks, and getFileContent
 * reads a text file back as a single string.
 */
package com.miverel.neoprotect.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    /**
     * Copies input into path, creating parent directories first. Returns false if they cannot be
     * created or if writing fails; input and the file are closed after a completed copy and after
     * an IOException.
     */
    public static boolean write(String path, InputStream input, boolean append) {
        File file = new File(path);

        // mkdirs runs only when the parent directory is missing, and a failure to create it
        // returns false before the file is opened.
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                return false;
            }
        }

        // With append false the file is truncated first; with append true the bytes go after its
        // current end. Try-with-resources closes the output stream.
        try (FileOutputStream output = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[1024];
            int length;

            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }

            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                input.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return false;
        }

        return true;
    }

    /**
     * Lines are joined with no separator, so a file holding "ab" and "cd" on two lines yields
     * "abcd". A missing file throws FileNotFoundException from the stream constructor, and bytes
     * are decoded with the platform default charset.
     */
    public static String getFileContent(String path) throws IOException {
        File file = new File(path);
        InputStream ins = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
        boolean done = false;
        StringBuilder builder = new StringBuilder();

        try {
            while (!done) {
                String line = reader.readLine();
                done = (line == null);
                if (line != null) {
                    builder.append(line);
                }
            }
        } finally {
            reader.close();
            ins.close();
        }

        return builder.toString();
    }
}
