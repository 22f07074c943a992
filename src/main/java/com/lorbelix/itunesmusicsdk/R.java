package com.lorbelix.itunesmusicsdk;

public final class R {
    public static final class anim {
        public static final int menu_in = 2130839040;
        public static final int menu_out = 2130839041;
    }

    public static final class color {
        public static final int accent_green = 2131034136;
        public static final int blue_dark = 2131034144;
        public static final int dark_grey = 2131034188;
        public static final int grey = 2131034214;
        public static final int light_grey = 2131034220;
        public static final int orange = 2131034238;
        public static final int primary_blue = 2131034245;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099727;
        public static final int activity_vertical_margin = 2131099728;
        public static final int textsize_button = 2131099901;
        public static final int textsize_label_h1 = 2131099902;
        public static final int textsize_label_h2 = 2131099903;
        public static final int textsize_label_h3 = 2131099904;
        public static final int textsize_label_h4 = 2131099905;
        public static final int thumb_h_yt_search = 2131101184;
        public static final int thumb_w_yt_search = 2131101185;
    }

    public static final class drawable {
        public static final int shape_box_rounded_edge_black = 2131165993;
        public static final int selector_black_to_blue = 2131165978;
        public static final int selector_box_rounded_edge_black_to_blue = 2131165979;
        public static final int media_pause = 2131165869;
        public static final int media_play = 2131165873;
        public static final int selector_media_controller = 2131165985;
        public static final int shape_box_small_black = 2131165995;
        public static final int shape_box_rounded_edge_blue = 2131165994;
        public static final int ic_orange_50 = 2131166720;
        public static final int lightgrey_box = 2131166721;
        public static final int placeholder_120_90 = 2131166722;
        public static final int placeholder_320_180 = 2131166723;
        public static final int placeholder_list = 2131166724;
    }

    public static final class id {
        public static final int idMIV = 2131231150;
        public static final int idMIVImageView = 2131231151;
        public static final int idMIVTextView1 = 2131231152;
        public static final int idMIVTextView2 = 2131231153;
        public static final int idMSI = 2131231154;
        public static final int idMSIBuyButton = 2131231155;
        public static final int idMSIBuyButtonTxt1 = 2131231156;
        public static final int idMSIContainer1 = 2131231157;
        public static final int idMSIExpand = 2131231158;
        public static final int idMSIImageView = 2131231159;
        public static final int idMSIMediaController = 2131231160;
        public static final int idMSIMediaSeekBar = 2131231161;
        public static final int idMSIMediaTime = 2131231162;
        public static final int idMSITextView1 = 2131231163;
        public static final int idMSITextView2 = 2131231164;
        public static final int idMSIUseSongButton = 2131231165;
        public static final int idMSIUseSongButtonTxt1 = 2131231166;
        public static final int bar = 2131232256;
        public static final int controlGroup = 2131232257;
        public static final int currentText = 2131232258;
        public static final int detailButton = 2131232259;
        public static final int downLoadButton = 2131232260;
        public static final int frame_view = 2131232261;
        public static final int idMSIProgress = 2131232262;
        public static final int idMSIScrollView1 = 2131232263;
        public static final int idMSIScrollView3 = 2131232264;
        public static final int idMSISearchList = 2131232265;
        public static final int idMSITrendList = 2131232266;
        public static final int idTrendingBanner = 2131232267;
        public static final int image = 2131232268;
        public static final int imageView = 2131232269;
        public static final int line1 = 2131232270;
        public static final int line2 = 2131232271;
        public static final int mainContainer = 2131232272;
        public static final int menu_search = 2131232273;
        public static final int overlayImageView = 2131232274;
        public static final int playButton = 2131232275;
        public static final int progressContainer = 2131232276;
        public static final int seek = 2131232277;
        public static final int srcBackgroundIV = 2131232278;
        public static final int srcThumbnailIv = 2131232279;
        public static final int textLeft = 2131232280;
        public static final int titleTV = 2131232281;
        public static final int video = 2131232282;
    }

    public static final class layout {
        public static final int item_music_video = 2131427460;
        public static final int item_music = 2131427459;
        public static final int activity_music_selection_itunes = 2131428864;
        public static final int custom_toast = 2131428865;
        public static final int grid_item_giphy = 2131428866;
        public static final int grid_item_yt_search = 2131428867;
        public static final int item_expo_view = 2131428868;
    }

    public static final class menu {
        public static final int menu_search = 2131494400;
    }

    public static final class string {
        public static final int label_use_song = 2131689876;
        public static final int label_use_song_for_30s = 2131689877;
        public static final int label_buy_song = 2131689818;
        public static final int label_free_30_seconds = 2131689832;
        public static final int app_name = 2131689527;
        public static final int message_error = 2131691008;
    }

}
