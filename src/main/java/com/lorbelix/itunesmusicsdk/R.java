package com.lorbelix.itunesmusicsdk;

public final class R {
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
    }

    public static final class layout {
        public static final int item_music_video = 2131427460;
        public static final int item_music = 2131427459;
    }

    public static final class string {
        public static final int label_use_song = 2131689876;
        public static final int label_use_song_for_30s = 2131689877;
        public static final int label_buy_song = 2131689818;
        public static final int label_free_30_seconds = 2131689832;
        public static final int app_name = 2131689527;
    }

}
