/*
 * Writes media into the app cache directory and into folders under external storage, and reads
 * EXIF orientation. The save methods pick a fresh cache file through newMediaFile, copy or
 * re-encode data into it and return its absolute path. copyToPicPlayPost then copies such a file,
 * under the same name, into the PicPlayPost folder. The two Mp4 path builders only create folders
 * and compose a path from an id, and getRotationDegrees turns the EXIF orientation tag into 0, 90,
 * 180 or 270.
 */
package com.cyrotro.picplaypost.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageFileUtils {
    protected static final String TAG = ImageFileUtils.class.getName ();

    /**
     * The name uses the current time in milliseconds, so two calls within the same millisecond
     * return the same file.
     */
    public static File newMediaFile(Context context ) {
        return new File ( context.getCacheDir (), "ppp_media_" + System.currentTimeMillis() + ".ppp" );
    }

    public static File newJpegFile(Context context ) {

        // Names have one-second resolution, so two calls within one second name the same file; the
        // pattern is formatted in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd_HH_mm_ss" );
        Date resultdate = new Date( System.currentTimeMillis() );

        return new File ( context.getCacheDir (), "PicPlayPost_" + sdf.format(resultdate) + ".jpg" );
    }

    /**
     * Decodes the bytes and re-encodes them as JPEG at quality 10 into a new cache file. Returns
     * the path, or null on any exception, including bytes that do not decode, or a failed write.
     */
    public static String saveJpegBytes ( Context context, byte[] bytes ) {
        try {

            File jpegFile = newMediaFile ( context );
            // Bytes that do not decode give null here, so the compress call below throws and the
            // catch returns null.
            Bitmap origBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // The output file is created before encoding, so a failed encode can leave an empty or
            // partial file in the cache directory.
            FileOutputStream out = new FileOutputStream ( jpegFile );
            try {
                if ( !origBitmap.compress ( Bitmap.CompressFormat.JPEG, 10, out ) )
                    return null;
            } finally {
                // Closing in finally releases the stream even when compress fails or throws.
                out.close ();
            }
            return jpegFile.getAbsolutePath ();

        } catch ( Exception e ) {
            e.printStackTrace ();
            return null;
        }
    }

    public static String saveUri ( Context context, Uri uri ) throws IOException {

        ContentResolver resolver = context.getContentResolver();
        InputStream input = resolver.openInputStream ( uri );
        try {
            return saveStream ( context, input );
        } finally {
            // The input is closed even when copying throws; the exception still reaches the
            // caller.
            input.close ();
        }
    }

    public static String saveStream ( Context context, InputStream inputData ) throws IOException {

        return  saveStreamTo( context, inputData, newMediaFile ( context ));
    }

    public static String saveStreamTo ( Context context, InputStream inputData, File tempFile ) throws IOException {

        if( tempFile.exists() ){
            tempFile.delete();
        }
        FileOutputStream out = new FileOutputStream ( tempFile.getAbsolutePath() );
        try {
            StreamUtils.copyStream(inputData, out );
        } finally {
            // Closing in finally releases the file even if the copy throws; a partial file then
            // stays on disk.
            out.close ();
        }
        return tempFile.getAbsolutePath ();

    }

    public static String copyToPicPlayPost(String tempPath) {

        // The folder is created on demand under the external storage root; the result of mkdirs is
        // not checked.
        String root = Environment.getExternalStorageDirectory().toString();
        File dir = new File ( root + "/PicPlayPost" );
        if ( !dir.exists ()  )
            dir.mkdirs ();

        File filename = new File(tempPath);
        // Returns null when the source is missing; otherwise the copy keeps the source's file
        // name, so /cache/ppp_media_123.ppp becomes <root>/PicPlayPost/ppp_media_123.ppp.
        if( !filename.exists() ){
            return null;
        } else {
            String localPath = dir.getAbsolutePath() + "/" + filename.getName();

            File target = new File(localPath);

                StreamUtils.copyFile( filename, target );
                return target.getAbsolutePath();
        }
    }


    /**
     * Creates the folders but not the file; for id 42 the result is
     * <root>/PicPlayPost/.GifToMp4/42.mp4, and the same id always yields the same path.
     */
    public static String getGifToMp4Path( int uniqueID ) {


        String root = Environment.getExternalStorageDirectory().toString();
        File dir = new File ( root + "/PicPlayPost" );
        if ( !dir.exists ()  )
            dir.mkdirs ();

        // also make GifToMp4 dir
        File gifToMp4Dir = new File ( root + "/PicPlayPost/.GifToMp4" );
        if ( !gifToMp4Dir.exists ()  )
            gifToMp4Dir.mkdirs ();


        // Only the name of this relative File is used, to build the path inside the folder.
        File filename = new File(uniqueID + ".mp4");
            String localPath = gifToMp4Dir.getAbsolutePath() + "/" + filename.getName();


            File target = new File(localPath);

                return target.getAbsolutePath();
    }


    /**
     * Uses the same scheme as getGifToMp4Path but in the .ConvertedMp4 folder, so id 7 gives
     * <root>/PicPlayPost/.ConvertedMp4/7.mp4.
     */
    public static String getConvertedMp4Path( int uniqueID ) {


        String root = Environment.getExternalStorageDirectory().toString();
        File dir = new File ( root + "/PicPlayPost" );
        if ( !dir.exists ()  )
            dir.mkdirs ();

        // also make ConvertedMp4 dir
        File convertedMp4Dir = new File ( root + "/PicPlayPost/.ConvertedMp4" );
        if ( !convertedMp4Dir.exists ()  )
            convertedMp4Dir.mkdirs ();


        File filename = new File(uniqueID + ".mp4");
        String localPath = convertedMp4Dir.getAbsolutePath() + "/" + filename.getName();


        File target = new File(localPath);

        return target.getAbsolutePath();
    }



    /**
     * Returns ORIENTATION_NORMAL when the tag is absent and 0 when the file cannot be read;
     * getRotationDegrees maps both to no rotation.
     */
    public static int getExifOrientation ( String file ) {

        ExifInterface exif = null;
        int rotation = 0;
        try {
            exif = new ExifInterface ( file );

            rotation = exif.getAttributeInt ( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
        } catch ( IOException e ) {
            e.printStackTrace ();
        }

        return rotation;
    }

    public static int getRotationDegrees ( String file ) {
        int rotate  = 0;
        int degree = getExifOrientation ( file );
        // Only the three pure rotations are mapped; mirrored and transposed orientations fall
        // through to 0.
        switch ( degree ) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }
        return rotate;
    }


}
