package cyrotro.flambesdk;

public final class R {

    public static final class string {
        public static final int apiException = 2131689526;
        public static final int app_name = 2131689527;
        public static final int sessionException = 2131689957;
        public static final int kit_name = 2131689812;

        public static final int com_facebook_choose_friends = 2131689628;
        public static final int com_facebook_dialogloginactivity_ok_button = 2131689629;
        public static final int com_facebook_image_download_unknown_error = 2131689630;
        public static final int com_facebook_internet_permission_error_message = 2131689631;
        public static final int com_facebook_internet_permission_error_title = 2131689632;
        public static final int com_facebook_like_button_liked = 2131689633;
        public static final int com_facebook_like_button_not_liked = 2131689634;
        public static final int com_facebook_loading = 2131689635;
        public static final int com_facebook_loginview_cancel_action = 2131689636;
        public static final int com_facebook_loginview_log_in_button = 2131689637;
        public static final int com_facebook_loginview_log_out_action = 2131689638;
        public static final int com_facebook_loginview_log_out_button = 2131689639;
        public static final int com_facebook_loginview_logged_in_as = 2131689640;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131689641;
        public static final int com_facebook_logo_content_description = 2131689642;
        public static final int com_facebook_nearby = 2131689643;
        public static final int com_facebook_picker_done_button_text = 2131689644;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131689645;
        public static final int com_facebook_placepicker_subtitle_format = 2131689646;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131689647;
        public static final int com_facebook_requesterror_password_changed = 2131689648;
        public static final int com_facebook_requesterror_permissions = 2131689649;
        public static final int com_facebook_requesterror_reconnect = 2131689650;
        public static final int com_facebook_requesterror_relogin = 2131689651;
        public static final int com_facebook_requesterror_web_login = 2131689652;
        public static final int com_facebook_tooltip_default = 2131689653;
        public static final int com_facebook_usersettingsfragment_log_in_button = 2131689654;
        public static final int com_facebook_usersettingsfragment_logged_in = 2131689655;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 2131689656;

        public static final int dgts__associated_with_twitter_error = 2131689686;
        public static final int dgts__associated_with_twitter_error_alternative = 2131689687;
        public static final int dgts__cancel = 2131689688;
        public static final int dgts__communication_error = 2131689689;
        public static final int dgts__confirmation_code = 2131689690;
        public static final int dgts__confirmation_edit_hint = 2131689691;
        public static final int dgts__confirmation_error = 2131689692;
        public static final int dgts__confirmation_error_alternative = 2131689693;
        public static final int dgts__confirmation_expired = 2131689694;
        public static final int dgts__confirmation_send_text = 2131689695;
        public static final int dgts__confirmation_sending_text = 2131689696;
        public static final int dgts__confirmation_sent_text = 2131689697;
        public static final int dgts__confirmation_sms = 2131689698;
        public static final int dgts__country_spinner_format = 2131689699;
        public static final int dgts__create_account_text = 2131689700;
        public static final int dgts__creating_account_text = 2131689701;
        public static final int dgts__dismiss = 2131689704;
        public static final int dgts__find_your_friends = 2131689705;
        public static final int dgts__image_header_description = 2131689706;
        public static final int dgts__login_digits_text = 2131689707;
        public static final int dgts__network_error = 2131689708;
        public static final int dgts__not_now = 2131689709;
        public static final int dgts__okay = 2131689710;
        public static final int dgts__phone_number_edit_hint = 2131689711;
        public static final int dgts__phone_number_text = 2131689712;
        public static final int dgts__resend = 2131689714;
        public static final int dgts__resend_confirmation_text = 2131689715;
        public static final int dgts__sign_in = 2131689716;
        public static final int dgts__sign_in_error = 2131689717;
        public static final int dgts__sign_in_twitter = 2131689718;
        public static final int dgts__signing_in = 2131689719;
        public static final int dgts__success_desc = 2131689720;
        public static final int dgts__terms_text = 2131689721;
        public static final int dgts__terms_text_create = 2131689722;
        public static final int dgts__terms_text_create_app = 2131689723;
        public static final int dgts__try_again = 2131689724;
        public static final int dgts__try_again_confirmation = 2131689725;
        public static final int dgts__try_again_phone_number = 2131689726;
        public static final int dgts__try_another_phone = 2131689727;
        public static final int dgts__upload_contacts = 2131689728;

        public static final int tw__allow_btn_txt = 2131690031;
        public static final int tw__loading_tweet = 2131690032;
        public static final int tw__login_btn_txt = 2131690033;
        public static final int tw__not_now_btn_txt = 2131690034;
        public static final int tw__relative_date_format_long = 2131690035;
        public static final int tw__relative_date_format_short = 2131690036;
        public static final int tw__share_content_format = 2131690037;
        public static final int tw__share_email_desc = 2131690038;
        public static final int tw__share_email_title = 2131690039;
        public static final int tw__share_subject_format = 2131690040;
        public static final int tw__share_tweet = 2131690041;
        public static final int tw__tweet_content_description = 2131690042;
    }
}
