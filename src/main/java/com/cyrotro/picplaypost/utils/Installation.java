/*
 * Gives the app a stable random id. The first call writes a UUID into an INSTALLATION file in the
 * app's files directory and reports the installation to analytics. Later calls, in this process or
 * any later one, read the same text back. The value is kept in a static field after the first
 * successful read, and the synchronized method keeps concurrent first calls in one process from
 * both creating the file.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;

import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {

	private static String installationId;

	public synchronized static String getInstallationId (Context context) {

		if ( installationId == null ) {

			File installationFile = new File ( context.getFilesDir (), "INSTALLATION" );

			try {
				// Tracking runs only on the call that creates the file, not on every launch.
				if ( !installationFile.exists () ) {
					writeRandomId ( installationFile );
                    MixPanelManager mgr =  MixPanelManager.getInstance ( context ) ;
                    mgr.trackInstallation( context ) ;
                }

				installationId = readText ( installationFile );

			} catch ( Exception e ) {
				// Failures are rethrown unchecked and the field stays null, so the next call tries
				// again.
				throw new RuntimeException ( e );
			}
		}
		return installationId;
	}

	private static String readText ( File installationFile) throws IOException {

		RandomAccessFile f = new RandomAccessFile ( installationFile, "r" );
		byte[] bytes = new byte[ ( int ) f.length () ];
		f.readFully ( bytes );
		f.close ();
		// The bytes are decoded with the platform default charset; the UUID text is ASCII, so it
		// reads back unchanged.
		return new String ( bytes );
	}

	private static void writeRandomId ( File installationFile ) throws IOException {
		FileOutputStream out = new FileOutputStream ( installationFile );
		String id = UUID.randomUUID ().toString ();
		out.write ( id.getBytes () );
		out.close ();
	}

}
