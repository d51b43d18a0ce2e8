/*
 * Stand-in for HDiffPatch's native HPatch: applies a bsdiff-format (BSDIFF40) patch, which HPatch
 * also applies, by handing on to jbsdiff.
 */
package com.github.sisong;

import io.sigpipe.jbsdiff.Patch;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class HPatch {
    /**
     * @return 0 when outNewPath holds the patched file, -1 when the patch could not be applied
     */
    public static int patch(String oldPath, String diffPath, String outNewPath) {
        try (OutputStream out = new FileOutputStream(outNewPath)) {
            // jbsdiff reads only BSDIFF40 patches, so a patch in HPatch's own format throws here
            // and the method returns -1.
            Patch.patch(Files.readAllBytes(Paths.get(oldPath)), Files.readAllBytes(Paths.get(diffPath)), out);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
