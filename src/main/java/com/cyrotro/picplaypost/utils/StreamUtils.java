/*
 * Copies bytes from one stream to another, optionally stopping after a set count, and copies one
 * file to another on top of that. Errors in copyFile are printed and dropped, while the stream
 * methods pass them to the caller. The stream methods flush and close the output stream before
 * returning, so the caller must not write to it afterwards.
 */
package com.cyrotro.picplaypost.utils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	
	public static void copyFile(final File inputFile, final File outputFile) {

		InputStream in = null;
		OutputStream out = null;
		try {
			// A missing source returns quietly, before the output file is created or truncated.
			if(!inputFile.exists()) {
				return;
			}
			in = new FileInputStream(inputFile);
			if(!outputFile.exists()) {
				outputFile.createNewFile();
			}
			out = new FileOutputStream(outputFile);
			// copyStream already closes out, so the close on the next lines and the one in finally
			// are repeat closes.
			copyStream(in, out);
			in.close();
			out.close();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { }
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}
	
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	public static void copyStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
		copyStreamLimited(inputStream, outputStream, -1);
	}
	
	public static void copyStreamLimited(final InputStream inputStream, final OutputStream outputStream, final long len) throws IOException {
        long expected = len;
        long total = expected;
        // A negative len copies until the end of the input; zero or more copies at most that many
        // bytes.
        if (total < 0) {
            int n = 0;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            while (-1 != (n = inputStream.read(buffer))) {
                outputStream.write(buffer, 0, n);
            }
        } else {
            int n = 0;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            // Each read is capped at the bytes still wanted. For len 10000, the first read asks
            // for 8192; if it returns 8192, total drops to 1808 and the next read asks for only
            // 1808.
            int toRead = (int) Math.min(total, DEFAULT_BUFFER_SIZE);
            while (-1 != (n = inputStream.read(buffer, 0, toRead))) {
                // Writes only the remaining count and stops, so a read that returns more than
                // needed is still cut at len. With len 0, the read asks for 0 bytes, gets 0,
                // writes 0 and breaks.
                if (total <= n) {
                    outputStream.write(buffer, 0, (int) total);
                    break;
                }
                outputStream.write(buffer, 0, n);
                total -= n;
                toRead = (int) Math.min(total, DEFAULT_BUFFER_SIZE);
            }
        }

        outputStream.flush();
        outputStream.close();
    }
}
