/*
 * Extracts each entry of a zip file into an output folder, creating the folder and any missing
 * parent directories and rejecting entries whose path would land outside it.
 */
package com.talrerel.osmose.core.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Unzipper {
    public static void unzip(String zipFile, String outputFolder) throws IOException {
        byte[] buffer = new byte[1024];
        File folder = new File(outputFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Entries must stay inside the output folder
        String folderPath = folder.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                File newFile = new File(outputFolder + File.separator + fileName);
                // Canonical paths resolve .. and links, so an entry named ../x resolves outside
                // and aborts the whole extraction with an IOException, leaving earlier entries
                // already written.
                if (!newFile.getCanonicalPath().startsWith(folderPath)) {
                    throw new IOException("Entry is outside of the target directory : " + fileName);
                }
                // Parents are created before the directory check, so a file entry still extracts
                // when its folder entry is absent or comes later.
                File dir = newFile.getParentFile();
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new IOException("Cannot create directory : " + dir.getAbsolutePath());
                    }
                }
                if (ze.isDirectory()) {
                    if (!newFile.isDirectory() && !newFile.mkdirs()) {
                        throw new IOException("Cannot create directory : " + newFile.getAbsolutePath());
                    }
                    // The next entry must be fetched before continue, or the loop would handle the
                    // same entry forever.
                    ze = zis.getNextEntry();
                    continue;
                }
                // Every file entry is written as a file; existing files are overwritten.
                FileOutputStream fos = new FileOutputStream(newFile);
                try {
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the current
                    // entry.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                }
                ze = zis.getNextEntry();
            }
        } finally {
            zis.closeEntry();
            zis.close();
        }
    }
}
