/*
 * Hosts a FrameEditView and turns its touch events into edits of the frame instance held by the
 * ApplicationState application object. Taps set or clear the selected placeholder. A long press
 * sets the hover index to start a drag. A drop swaps the media of the dragged and target
 * placeholders, then updates and saves them through the media manager. After each change the host
 * activity is told through Callbacks and the view is invalidated to redraw. The host must
 * implement Callbacks; after detach a do-nothing set takes its place.
 */
package com.cyrotro.picplaypost.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorbelix.itunesmusicsdk.R;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PlaceholderMedia;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.MainActivity;
import com.cyrotro.picplaypost.ui.controls.FrameEditView;
import com.cyrotro.picplaypost.utils.MediaScanner;
import com.cyrotro.picplaypost.utils.UIUtils;

public class FrameEditFragment extends Fragment implements FrameEditView.FrameEventsListener {

    public interface Callbacks {
        void onPlaceholderSelected();
        void onPlaceholderDeselected();
        void onPlaceholderClicked();
        void onFrameTapped();
    }

    private FrameEditView frameView;
    /**
     * -1 means nothing is selected; this mirrors the index written into the frame instance.
     */
    private int selectedIndex = -1;

    private Callbacks callbacks;

    MediaScanner mediaScanner;

    public FrameEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(2131427442, container, false);
        ApplicationState state = (ApplicationState)(getActivity().getApplicationContext());

        frameView = (FrameEditView)rootView.findViewById(R.id.frame_view);

        // With no frame instance there is nothing to edit, so the host activity is finished and
        // MainActivity is started again; UIUtils.enabled is switched on first.
        if (state.getFrameInstance() == null) {
            UIUtils.enabled = true;
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }

        frameView.setFrameInstance(state.getFrameInstance());

        // The listener is bound only after the frame instance is set, so events reach a view that
        // already holds its data.
        bindListener();


        return rootView;
    }

    public FrameEditView getFrameView(){
        return this.frameView;
    }

    /**
     * The view may not exist yet (the host puts shared media in during its onCreate); once made it
     * draws the frame instance as it is then.
     */
    public void refreshFrame() {
        if (frameView != null) frameView.invalidate();
    }

    /**
     * Asks the view to rebuild its watermark rather than only redraw.
     */
    public void resetFrame() {
        frameView.refreshWatermark();
    }

    /**
     * Both sizes come straight from the view and need onCreateView to have run.
     */
    public int getFirstWidth(){
        return frameView.getFirstWidth();
    }

    public int getFirstHeight(){
        return frameView.getFirstHeight();
    }

    private void bindListener(){
        frameView.setFrameEventsListener(this);
    }

    @Override
    public void onWatermarkTap(int index){
        Log.d("PPP-FrameEditFragment",  "Clicked placeholder: "+index);

        if (callbacks != null)
            callbacks.onPlaceholderClicked();

        frameView.invalidate();
    }

    @Override
    public void onPlaceholderTap(int index) {
        Log.d("PPP-FrameEditFragment", "Clicked placeholder: " + index);
        // A negative index clears the selection. Example: index -1 makes the host receive
        // onPlaceholderDeselected, while index 2 selects that placeholder and sends
        // onPlaceholderSelected.
        selectedIndex = index;
        ApplicationState state = (ApplicationState) (getActivity().getApplicationContext());
        state.getFrameInstance().setSelectedIndex(index);

        if (selectedIndex < 0) {
            if (callbacks != null)
                callbacks.onPlaceholderDeselected();
        } else {
            if (callbacks != null)
                callbacks.onPlaceholderSelected();
        }


        frameView.invalidate();
    }

    @Override
    public boolean onPlaceholderLongPress(int index){
        Log.d("PPP-FrameEditFragment", "Drag placeholder: " + index);

        // A negative index means the press hit no placeholder, so false is returned without
        // touching the state. Otherwise the pressed placeholder becomes the hover one and the
        // selection is cleared, so only the drag is drawn.
        if (index < 0)
            return false;

        ApplicationState state = (ApplicationState)(getActivity().getApplicationContext());
        state.getFrameInstance().setHoverIndex(index);
        state.getFrameInstance().setSelectedIndex(-1);

        if (callbacks != null)
            callbacks.onPlaceholderDeselected();

        frameView.invalidate();

        return true;
    }

    @Override
    public void onPlaceholderSelected(int index) {
        // Handles the drop at the end of a drag started by onPlaceholderLongPress, which set the
        // hover placeholder.
        Log.d("PPP-FrameEditFragment", "Drop placeholder: " + index);

        ApplicationState state = (ApplicationState)(getActivity().getApplicationContext());

        // dropped outside any placeholder or back on the dragged one
        if (index < 0 || state.getFrameInstance().getHoverPlaceholder().getLayer() == index) {
            state.getFrameInstance().setHoverIndex(-1);
            return;
        }

        PPPPlaceholderInstance draggingPlaceholder = state.getFrameInstance().getHoverPlaceholder();
        PPPPlaceholderInstance selectedPlaceholder = state.getFrameInstance().getPlaceholder(index);

        // Ids are swapped before the media, so each placeholder keeps its own id while the content
        // moves. Example: A has id 3 and B has id 7; after the drop, A holds B's media under id 3.
        // An empty target has no item, so the dragged one just moves there.
        if (selectedPlaceholder.isMediaLoaded() && draggingPlaceholder.isMediaLoaded()) {
            int selectedId = selectedPlaceholder.getMedia().getCacheItem().getId();
            int draggingId = draggingPlaceholder.getMedia().getCacheItem().getId();

            selectedPlaceholder.getMedia().getCacheItem().setId(draggingId);
            draggingPlaceholder.getMedia().getCacheItem().setId(selectedId);
        }

        // Three-step swap of the media references. Example: dragging A onto B leaves B with A's
        // media and A with B's.
        PlaceholderMedia tempMedia = selectedPlaceholder.getMedia();
        selectedPlaceholder.setMedia(draggingPlaceholder.getMedia());
        draggingPlaceholder.setMedia(tempMedia);
        // The media manager is updated and saved before the indexes are cleared, so the new order
        // is stored.
        state.getMediaManager().update();
        state.getMediaManager().save(getActivity());

        // Both indexes go back to -1 so the view draws neither a hover nor a selection after the
        // drop.
        state.getFrameInstance().setHoverIndex(-1);
        state.getFrameInstance().setSelectedIndex(-1);

        if (callbacks != null)
            callbacks.onPlaceholderDeselected();

        frameView.invalidate();
    }

    @Override
    public void onPlaceholderDoubleTap(int index) {
    }

    @Override
    public void onBeforeDraw() {
        if (callbacks != null)
            callbacks.onFrameTapped();
    }

    /**
     * Clears the selection both here and in the frame instance; the redraw is skipped when the
     * view is gone.
     */
    public void resetSelection() {
        selectedIndex = -1;
        ApplicationState state = (ApplicationState)(getActivity().getApplicationContext());
        state.getFrameInstance().setSelectedIndex(selectedIndex);
        if (frameView != null) frameView.invalidate();
    }

    /**
     * Do-nothing callbacks assigned on detach, so later events still have a target.
     */
    private Callbacks emptyCallbacks = new Callbacks() {
        @Override public void onPlaceholderSelected() { }
        @Override public void onPlaceholderDeselected() { }
        @Override public void onPlaceholderClicked() { }
        @Override public void onFrameTapped() { }
    };

    // ----- FRAGMENT LIFECYCLE EVENTS

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host activity does not implement Callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        this.callbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unhooks the view's listener so events arriving after detach no longer reach this
        // fragment.
        if (frameView != null) {
            this.frameView.setFrameEventsListener(null);
        }
        callbacks = emptyCallbacks;
        frameView = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener is unhooked here as well because the view can be destroyed while the
        // fragment stays attached; mediaScanner is dropped along with the view.
        if (frameView != null) {
            frameView.setFrameEventsListener(null);
        }

        frameView = null;
        mediaScanner = null;
    }

}
