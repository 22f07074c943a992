/*
 * Keeps one shared helper that installs an ffmpeg binary into the app's files directory and runs
 * it as a child process to turn a video Uri into an H.264/AAC MP4. Installing copies the file
 * named by CpuArmInfo.getFfmpegPath() to files/ffmpeg and then chmods it, guarded by the loaded
 * flag. convertVideo repeats that check, resolves the Uri to a path, probes the input's streams,
 * adds a silent audio track when no second stream is listed, and transcodes into the given file.
 * Every ffmpeg or rm run goes through probeAudioStream, which blocks until the process exits, so
 * conversion runs on the RxJava io scheduler.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cyrotro.picplaypost.CpuArchtchicture.CpuArmInfo;
import com.cyrotro.picplaypost.utils.UriUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class FFMpegManager {

    private static final FFMpegManager instance = new FFMpegManager();

    /**
     * True once this process has copied and chmodded the binary. Both loadFFMpeg and convertVideo
     * read it together with a check that files/ffmpeg still exists.
     */
    private boolean loaded;

    public static FFMpegManager getInstance() {
        return instance;
    }

    private FFMpegManager() {
        Timber.tag(FFMpegManager.class.getSimpleName());
        loaded = false;
    }

    /**
     * The copy is always named "ffmpeg" in the files directory, which is the path that
     * makeExecutable and every command array use.
     */
    private void extractBinary(Context context) throws IOException {
        String ffmpegPath=CpuArmInfo.getFfmpegPath();

        copyAsset(context,ffmpegPath,"ffmpeg");
    }

    /**
     * Must follow extractBinary because it targets the copied file. runShellCommand only logs
     * chmod's output and does not check its exit status. Runtime.exec splits this string on
     * whitespace, so a files directory path containing spaces would break it into separate
     * arguments.
     */
    private void makeExecutable(Context context) throws IOException {
        // chmod from the PATH: /system/bin on a device, /bin on a host
        String cmd = "chmod 700 " + context.getFilesDir().getAbsolutePath() + "/ffmpeg";
        runShellCommand(cmd);
    }

    /**
     * Any existing file at dest is replaced, because FileOutputStream truncates it. Data moves in
     * 4096-byte chunks until read returns -1.
     */
    private void copyAsset(Context context,String src, String dest) throws IOException {
        // An absolute path is a binary on the machine (CpuArmInfo's "ffmpeg.path"), not an asset.
        InputStream is = src.startsWith("/") ? new FileInputStream(src) : context.getAssets().open(src);
        String file = context.getFilesDir().getPath() + "/" + dest;
        OutputStream os = new FileOutputStream(file);
        byte[] buffer = new byte[4096];
        int n = 0;
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
        is.close();
        os.flush();
        os.close();
    }

    public void loadFFMpeg(Context context) {
        try {
            // loaded is set only after both copy and chmod return, so a failed attempt is retried
            // on the next call. A files dir made anew (a host run's) gets the binary again.
            if (!loaded || !new File(context.getFilesDir(), "ffmpeg").exists()) {
                extractBinary(context);
                makeExecutable(context);
                loaded = true;
                Timber.i("FFMpeg loaded");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing runs until subscription, and then the work runs on an io thread. The Observable
     * emits the Uri of outputFile once and completes, or reports through onError any exception
     * from installing, path lookup or conversion.
     */
    public Observable<Uri> convertVideo(final Context context,final Uri uri,final File outputFile){
        return  Observable.create(new Observable.OnSubscribe<Uri>() {

            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                try {
                    // Same install check as loadFFMpeg, so a conversion works even if loadFFMpeg
                    // was never called or failed.
                    if (!loaded || !new File(context.getFilesDir(), "ffmpeg").exists()) {
                        extractBinary(context);
                        makeExecutable(context);
                        loaded = true;
                        Timber.i("FFMpeg loaded");
                    }

                    // get path
                    String videoPath= UriUtils.getFilePathFromUri(context,uri);

                    // convert video
                    processFile(context,videoPath,outputFile);

                    // Reached only after transcodeToH264 returned, which means outputFile is
                    // non-empty.
                    subscriber.onNext(Uri.fromFile(outputFile));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The probe gives ffmpeg an input but no output, so ffmpeg prints the input's stream listing
     * for probeAudioStream to scan. A listing that includes a second stream is treated as having
     * audio.
     */
    private void processFile(Context context,String previewPath,File outputFile) throws IOException, InterruptedException {

        String[] probeCmd=new String[4];
        probeCmd[0]=context.getFilesDir().getPath() + "/ffmpeg";
        probeCmd[1]="-y";
        probeCmd[2]="-i";
        probeCmd[3]=previewPath;

        boolean hasAudio=probeAudioStream(probeCmd);

        String outputPath;
        if(!hasAudio){

            // INSERT SILENT AUDIO
            outputPath=addSilentAudio(context,previewPath,outputFile);

            Timber.d(outputPath);

            // then ENCODE TO H264 and AAC
            transcodeToH264(context,outputPath,outputFile);

        }else{

            transcodeToH264(context,previewPath,outputFile);

        }
    }


    private String addSilentAudio(Context context,String path,File outputFile) throws IOException, InterruptedException {
        // output file
        String outputPath= outputFile.getAbsolutePath();
        // Drops the last four characters, such as ".mp4", so /x/out.mp4 becomes /x/outs.mp4. A
        // path shorter than four characters throws StringIndexOutOfBoundsException.
        String substring = outputPath.substring(0, outputPath.length()-4);
        String silentAudioPath=substring+"s.mp4";

        String[] deleteCmd=new String[2];
        deleteCmd[0]="rm";
        deleteCmd[1]=silentAudioPath;
        // The earlier file is removed first because this ffmpeg command has no -y, and without -y
        // ffmpeg asks before overwriting.
        probeAudioStream(deleteCmd);

        Timber.d(silentAudioPath);

        // aevalsrc=0 from the lavfi device is an endless silent source. -shortest therefore ends
        // the output with the video, which is copied unchanged while the silence is encoded as
        // AAC.
        String[] mp4Cmd=new String[15];
        mp4Cmd[0]=context.getFilesDir().getPath() + "/ffmpeg";
        mp4Cmd[1]="-f";
        mp4Cmd[2]="lavfi";
        mp4Cmd[3]="-i";
        mp4Cmd[4]="aevalsrc=0";
        mp4Cmd[5]="-i";
        mp4Cmd[6]=path;
        mp4Cmd[7]="-shortest";
        mp4Cmd[8]="-c:v";
        mp4Cmd[9]="copy";
        mp4Cmd[10]="-c:a";
        mp4Cmd[11]="aac";
        mp4Cmd[12]="-strict";
        mp4Cmd[13]="experimental";
        mp4Cmd[14]=silentAudioPath;

        probeAudioStream(mp4Cmd);

        return silentAudioPath;

    }


    private void transcodeToH264(Context context,String path,File outputFile) throws IOException, InterruptedException {

        String[] deleteCmd=new String[2];
        deleteCmd[0]="rm";
        deleteCmd[1]=outputFile.getAbsolutePath();
        probeAudioStream(deleteCmd);

        // ENCODE TO H264 and AAC
        String[] mp4aCmd=new String[13];
        mp4aCmd[0]=context.getFilesDir().getPath() + "/ffmpeg";
        mp4aCmd[1]="-y";
        mp4aCmd[2]="-i";
        mp4aCmd[3]=path;
        // yuvj420p is the full-range 4:2:0 pixel format. -y lets ffmpeg overwrite even if the rm
        // above did not remove the file.
        mp4aCmd[4]="-pix_fmt";
        mp4aCmd[5]="yuvj420p";
        mp4aCmd[6]="-c:v";
        mp4aCmd[7]="libx264";
        mp4aCmd[8]="-c:a";
        mp4aCmd[9]="aac";
        mp4aCmd[10]="-strict";
        mp4aCmd[11]="experimental";
        mp4aCmd[12]=outputFile.getAbsolutePath();
        probeAudioStream(mp4aCmd);
        // ffmpeg's exit code isn't read; the output was removed above, so a failed encode leaves none
        if (outputFile.length() == 0) {
            throw new IOException("ffmpeg wrote no video for " + path);
        }

    }

    /**
     * Runs cmd and blocks until it exits. stderr, where ffmpeg reports the streams, is merged into
     * stdout, so one read drains both. The exit code is not checked. The result depends only on
     * that output; it is also used to run rm and the encodes, whose callers ignore it.
     */
    private boolean probeAudioStream(String[] cmd) throws IOException, InterruptedException {
        Process process =new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        int s;
        char[] output = new char[4096];
        StringBuffer outputBuffer = new StringBuffer();
        // The whole merged output is read to end of stream before waitFor, so the child is not
        // left blocked on a full pipe.
        while ((s = reader.read(output)) > 0){
            outputBuffer.append(output, 0, s);
        }

         process.waitFor();
        reader.close();

        String outStr=outputBuffer.toString();
        Timber.i(outStr);

        // empty output, or a second stream listed in it, counts as success; ffmpeg may put the
        // stream's id and language between its number and the colon ("Stream #0:1[0x2](und):")
        if(outStr.contentEquals("")){
            return true;
        }else {
            // For example, a listing with "Stream #0:1(und): Audio: aac" returns true, while a
            // video-only listing that shows only "Stream #0:0" returns false.
            if (outStr.contains("Stream #0:1")) {
                return true;
            }else {
                return false;
            }
        }
    }

    private void runShellCommand(String cmd) throws IOException {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader errorReader= new BufferedReader(new InputStreamReader(process.getErrorStream()));

            int s;
            char[] output = new char[4096];
            StringBuffer outputBuffer = new StringBuffer();
            // stdout is read to its end before stderr is read. Both outputs are only logged at
            // debug level.
            while ((s = reader.read(output)) > 0){
                outputBuffer.append(output, 0, s);
            }

            char[] errorOutput = new char[4096];
            StringBuffer errorOutputBuffer = new StringBuffer();
            while ((s = errorReader.read(errorOutput)) > 0){
                errorOutputBuffer.append(errorOutput, 0, s);
            }

            process.waitFor();
            reader.close();
            errorReader.close();

            Timber.d(outputBuffer.toString());
            Timber.d(errorOutputBuffer.toString());
        }catch (InterruptedException e) {
            // An interrupt is logged and swallowed, so the caller continues as though the command
            // finished.
            Log.e(FFMpegManager.class.getSimpleName(), e.getMessage());
        }
    }


    /**
     * Public entry to probeAudioStream for any command array. It returns that result, or false
     * when the run throws IOException, InterruptedException or any other Throwable, because the
     * outer catch falls through to the final return.
     */
    public boolean executeCommand(String[] cmd) {
        try {
            try {
                return probeAudioStream(cmd);
            } catch (IOException e) {
                Log.e(FFMpegManager.class.getSimpleName(), e.getMessage());
                return false;
            } catch (InterruptedException e) {
                Log.e(FFMpegManager.class.getSimpleName(), e.getMessage());
                return false;
            }
        } catch (Throwable e) {
        }
        return false;
    }
}
