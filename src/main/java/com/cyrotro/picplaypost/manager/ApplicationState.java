package com.cyrotro.picplaypost.manager;

import android.app.Application;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.BackgroundPattern;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholder;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.mediacache.MediaCache;
import com.cyrotro.picplaypost.utils.FrameInstanceFactory;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.cyrotro.picplaypost.viewmodel.BillingViewModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the frames, the selected frame and aspect ratio, the frame instance
 * being edited and the song chosen for it, for every screen of the process.
 */
public class ApplicationState extends Application {
    private static final String PREFS_NAME = "APPLICATION_STATE";
    private static final String KEY_FRAME_INDEX = "FRAME_INDEX";

    private final FrameRepository frameRepository = new FrameRepository();
    private final MediaManager mediaManager = new MediaManager();
    private final MediaCache mediaCache = new MediaCache();
    private AspectRatio aspectRatio;
    private PPPFrameInstance frameInstance;
    private int frameIndex;
    private int selectedPatternIndex;
    private ImportVideoInfo importVideoInfo;
    private int trimmerState;
    private String lastSharedPackage;
    private boolean sequentialMode;

    @Override
    public void onCreate() {
        super.onCreate();
        PicPlayPostModule.init(this);
        ApplicationCache.getInstance().init(this);
        ApplicationCache.getInstance().edit()
                .put("KEY.APPLICATION.LAUNCH.COUNTER", ApplicationCache.getInstance().getInt("KEY.APPLICATION.LAUNCH.COUNTER") + 1)
                .apply();
        frameIndex = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt(KEY_FRAME_INDEX, 0);
        BillingViewModel.getInstance().init(this);
        // the bundled push and device-registry SDK: its service reads r1connect.properties,
        // registers with GCM and sends the device's parameters
        com.valdedex.emitter.push.R1ConnectService.startSendParameters(this, "com.valdedex.r1connect.SEND_PARAMETERS");
    }

    /**
     * The frames that ship with the app, read from assets/frames.json: each frame has a type, a
     * locked flag and its cells as x, y, width, height in percent of the frame.
     */
    public class FrameRepository {
        private List<PPPFrame> frames = new ArrayList<>();
        private boolean loaded;

        public boolean isLoaded() {
            return loaded;
        }

        public void load(Context context) {
            List<PPPFrame> list = new ArrayList<>();
            try (InputStream in = context.getAssets().open("frames.json")) {
                JSONArray array = new JSONArray(new String(com.google.common.io.ByteStreams.toByteArray(in), "UTF-8"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    PPPFrame frame = new PPPFrame();
                    frame.setFrameType(item.getInt("type"));
                    if (item.optBoolean("locked")) frame.lock();
                    JSONArray cells = item.getJSONArray("cells");
                    for (int c = 0; c < cells.length(); c++) {
                        JSONArray cell = cells.getJSONArray(c);
                        frame.getPlaceholders().add(new PPPPlaceholder((float) cell.getDouble(0),
                                (float) cell.getDouble(1), (float) cell.getDouble(2), (float) cell.getDouble(3), c));
                    }
                    frame.linkPlaceholders();
                    list.add(frame);
                }
            } catch (Exception e) {
                throw new IllegalStateException("frames.json can't be read", e);
            }
            frames = list;
            loaded = true;
        }

        public List<PPPFrame> getFrames() {
            return frames;
        }
    }

    /**
     * The song chosen for the collage, as the editor, the preview and the renderers ask for it.
     */
    public class MediaManager {
        public boolean hasMusic() {
            return songInfo != null && songInfo.getPath() != null;
        }

        public SongInfo getMusic() {
            return songInfo;
        }

        public void stop() {
        }

        public void update() {
        }

        public void save(Activity activity) {
        }
    }

    private SongInfo songInfo;

    public FrameRepository getFrameRepository() {
        return frameRepository;
    }

    public List<PPPFrame> getFrames() {
        if (!frameRepository.isLoaded()) frameRepository.load(this);
        return frameRepository.getFrames();
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int index) {
        if (index != frameIndex) frameInstance = null;
        frameIndex = index;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(KEY_FRAME_INDEX, index).apply();
    }

    /** Selects the frame; its instance is built when the editor first asks for it. */
    public void selectFrame(int index) {
        setFrameIndex(index);
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        if (this.aspectRatio == null || !this.aspectRatio.getLabel().equals(aspectRatio.getLabel())) {
            frameInstance = null;
        }
        this.aspectRatio = aspectRatio;
    }

    /**
     * The instance of the selected frame at the selected aspect ratio; built on first use and
     * kept until the frame or the ratio changes, or the frames are reset.
     */
    public PPPFrameInstance getFrameInstance() {
        if (frameInstance == null) {
            List<PPPFrame> frames = getFrames();
            if (frameIndex < 0 || frameIndex >= frames.size()) return null;
            if (aspectRatio == null) aspectRatio = FrameUtils.aspectRatioFromLabel(this, "1:1");
            frameInstance = FrameInstanceFactory.createInstance(this, frames.get(frameIndex), aspectRatio, mediaCache);
        }
        return frameInstance;
    }

    /** The instance of the project under way, or null while no editor has asked for one. */
    public PPPFrameInstance getCurrentFrame() {
        return frameInstance;
    }

    public boolean isReady() {
        return frameRepository.isLoaded();
    }

    /** Drops the edited instance and the stored frame settings. */
    public void resetFrames() {
        frameInstance = null;
        PPPFrameInstance.resetPrefs(this);
    }

    /** The imported media that the next frame instance is filled with. */
    public MediaCache getMediaCache() {
        return mediaCache;
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    public SongInfo getSongInfo() {
        return songInfo;
    }

    public void setCurrentSong(SongInfo songInfo) {
        this.songInfo = songInfo;
    }

    public List<BackgroundPattern> getBackgroundPatterns() {
        return FrameUtils.getBackgroundPatterns();
    }

    public int getSelectedPatternIndex() {
        return selectedPatternIndex;
    }

    public void setSelectedPatternIndex(int selectedPatternIndex) {
        this.selectedPatternIndex = selectedPatternIndex;
    }

    public ImportVideoInfo getImportVideoInfo() {
        return importVideoInfo;
    }

    /** The imported video's uri, or null before a video is imported. */
    public Uri getVideoUri() {
        return importVideoInfo != null ? importVideoInfo.getVideoUri() : null;
    }

    /** The imported video's rotation in degrees, 0 before a video is imported. */
    public int getRotation() {
        return importVideoInfo != null ? importVideoInfo.getRotation() : 0;
    }

    /**
     * Whether the collage's clips play one after another instead of side by side. No screen of
     * this version switches it on.
     */
    public boolean isSequentialMode() {
        return sequentialMode;
    }

    public void setImportVideoInfo(ImportVideoInfo importVideoInfo) {
        this.importVideoInfo = importVideoInfo;
    }

    /**
     * VideoTrimmerActivity.STATE_IMPORTING or STATE_IMPORTED; 0 before the first import and after a
     * trimmer closed without one.
     */
    public int getTrimmerState() {
        return trimmerState;
    }

    public void setTrimmerState(int trimmerState) {
        this.trimmerState = trimmerState;
    }

    public String getLastSharedPackage() {
        return lastSharedPackage;
    }

    public void setLastSharedPackage(String lastSharedPackage) {
        this.lastSharedPackage = lastSharedPackage;
    }

    /** Counts a finished share in KEY_SHARES_NO of the default preferences (read by the rate prompt). */
    public void onShared(String shareName) {
        SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putInt("KEY_SHARES_NO", preferences.getInt("KEY_SHARES_NO", 0) + 1).apply();
    }
}
