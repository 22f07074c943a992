package android.databinding;

import android.view.View;

import com.cyrotro.picplaypost.databinding.*;

/**
 * Does what the data-binding compiler generates: DataBindingUtil creates one of these to turn an
 * inflated binding layout into its binding class. The layout is recognised by its root view's tag,
 * "layout/<layout_name>_0" ("layout-xlarge/..." for the xlarge variant), so no R.layout field is
 * referenced here.
 */
class DataBinderMapper {
    /** The app's minSdkVersion. */
    public static final int TARGET_MIN_SDK = 16;

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        if (tag == null) throw new RuntimeException("view must have a tag");
        switch (tag.toString()) {
            case "layout/activity_frame_edit_0": return new ActivityFrameEditBindingImpl(component, view);
            case "layout-xlarge/activity_frame_edit_0": return new ActivityFrameEditBindingXlargeImpl(component, view);
            case "layout/activity_main_0": return new ActivityMainBinding(component, view);
            case "layout/activity_opening_0": return new ActivityOpeningBinding(component, view);
            case "layout/activity_photo_picker_0": return new ActivityPhotoPickerBinding(component, view);
            case "layout/activity_products_inapp_0": return new ActivityProductsInappBinding(component, view);
            case "layout/activity_settings_b_0": return new ActivitySettingsBBinding(component, view);
            case "layout/activity_share_for_picker_app_0": return new ActivityShareForPickerAppBinding(component, view);
            case "layout/activity_stitching_media_editor_0": return new ActivityStitchingMediaEditorBinding(component, view);
            case "layout/activity_video_trimmer_0": return new ActivityVideoTrimmerBinding(component, view);
            case "layout/activity_youtube_b_0": return new ActivityYoutubeBBinding(component, view);
            case "layout/activity_youtube_player_b_0": return new ActivityYoutubePlayerBBinding(component, view);
            case "layout/dialog_open_container_0": return new DialogOpenContainerBinding(component, view);
            case "layout/item_header_setting_0": return new ItemHeaderSettingBinding(component, view);
            case "layout/item_inapp_disclaimer_0": return new ItemInappDisclaimerBinding(component, view);
            case "layout/item_inapp_product_0": return new ItemInappProductBinding(component, view);
            case "layout/item_picker_app_0": return new ItemPickerAppBinding(component, view);
            case "layout/item_search_view_0": return new ItemSearchViewBinding(component, view);
            case "layout/item_setting_0": return new ItemSettingBinding(component, view);
            case "layout/item_youtube_b_0": return new ItemYoutubeBBinding(component, view);
            case "layout/item_youtube_description_group_0": return new ItemYoutubeDescriptionGroupBinding(component, view);
            case "layout/layout_frame_textbox_editor_0": return new LayoutFrameTextboxEditorBinding(component, view);
            // list_media_item declares the class name ItemImageviewWithCheckboxBinding.
            case "layout/list_media_item_0": return new ItemImageviewWithCheckboxBinding(component, view);
            case "layout/text_box_layout_0": return new TextBoxLayoutBinding(component, view);
            default:
                throw new IllegalArgumentException("No binding class for the layout tag " + tag + " (layout id " + layoutId + ")");
        }
    }

    /** No layout of this app has a <merge> root, which is what this form is for. */
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    /**
     * The R.layout id named by a root tag such as "layout/item_setting_0", looked up by name; 0 when
     * there is no such layout. DataBindingUtil.bind(View) needs it to be non-zero.
     */
    public int getLayoutId(String tag) {
        if (tag == null) return 0;
        int slash = tag.indexOf('/');
        int underscore = tag.lastIndexOf('_');
        if (slash < 0 || underscore <= slash) return 0;
        try {
            return Class.forName("com.cyrotro.picplaypost.R$layout")
                    .getField(tag.substring(slash + 1, underscore)).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    /** There are no named BR ids beyond _all. */
    public String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
