package com.cyrotro.picplaypost.utils.analytics;

import android.app.Activity;
import android.content.Context;

import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's Mixpanel events. Frame events carry the selected frame index and aspect ratio
 * read from ApplicationState.
 */
public class MixPanelManager {

    // The project's Mixpanel token is not part of the tree; the SDK stand-in needs none.
    private static final String MIXPANEL_TOKEN = "";

    private static MixPanelManager instance;

    private final MixpanelAPI mixpanel;

    private MixPanelManager(Context context) {
        mixpanel = MixpanelAPI.getInstance(context.getApplicationContext(), MIXPANEL_TOKEN);
    }

    public static synchronized MixPanelManager getInstance(Context context) {
        if (instance == null) {
            instance = new MixPanelManager(context);
        }
        return instance;
    }

    /**
     * Sent once, when the installation id is first written.
     */
    public void trackInstallation(Context context) {
        track("Installation", new HashMap<String, Object>());
    }

    public void trackOpenFrameEditor(Context context) {
        track("Open Frame Editor", getFrameProperties(context));
    }

    public void trackFrameSelected(Activity activity) {
        track("Frame Selected", getFrameProperties(activity));
    }

    public void trackImageImported(Context context) {
        track("Image Imported", getFrameProperties(context));
    }

    public void trackVideoImported(Context context, ImportVideoInfo importInfo) {
        Map<String, Object> properties = getFrameProperties(context);
        if (importInfo != null) {
            properties.put("Duration", importInfo.getDurationMs());
            properties.put("Width", importInfo.getWidth());
            properties.put("Height", importInfo.getHeight());
            properties.put("Mime Type", importInfo.getMimeType());
        }
        track("Video Imported", properties);
    }

    /**
     * The properties of a share to shareName, sent along with an uploaded video.
     */
    public Map<String, Object> getShareProperties(Activity activity, String shareName) {
        Map<String, Object> properties = getFrameProperties(activity);
        properties.put("Share Target", shareName);
        return properties;
    }

    /**
     * Empty when the application is not an ApplicationState; the ratio is left out until one is
     * chosen.
     */
    private Map<String, Object> getFrameProperties(Context context) {
        Map<String, Object> properties = new HashMap<>();
        Context appContext = context.getApplicationContext();
        if (appContext instanceof ApplicationState) {
            ApplicationState state = (ApplicationState) appContext;
            properties.put("Frame Index", state.getFrameIndex());
            AspectRatio aspectRatio = state.getAspectRatio();
            if (aspectRatio != null) {
                properties.put("Aspect Ratio", aspectRatio.getLabel());
            }
        }
        return properties;
    }

    private void track(String eventName, Map<String, Object> properties) {
        mixpanel.track(eventName, new JSONObject(properties));
    }
}
