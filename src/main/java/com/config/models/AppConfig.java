/*
 * Holds the app-wide appearance and behaviour settings that Gson reads from JSON. Each field is
 * bound to a JSON key through its @SerializedName annotation, so field and accessor names can
 * differ from the keys. Instances are plain mutable holders: most getters return the stored value
 * unchanged, and each setter overwrites one field. Two getters add logic. The limiter getter turns
 * a string flag into a boolean, and the check-user text getter writes a default template into its
 * field when the stored text is null or empty. Int keys that are absent from the JSON leave their
 * fields at 0.
 */
package com.config.models;

import com.google.gson.annotations.SerializedName;

public class AppConfig {
    /**
     * The annotation strings decide the JSON keys, not the field names. A field can be renamed
     * without affecting parsing, but editing a key string stops existing JSON from filling that
     * field.
     */
    @SerializedName("app_config_item_background_color")
    private String appConfigItemBackgroundColor;
    @SerializedName("app_contact_icon")
    private String appContactIcon;
    @SerializedName("app_contact_link")
    private String appContactLink;
    @SerializedName("app_dialog_config_background_color")
    private String appDialogConfigBackgroundColor;
    @SerializedName("app_dialog_error_background_color")
    private String appDialogErrorBackgroundColor;
    @SerializedName("app_dialog_success_background_color")
    private String appDialogSuccessBackgroundColor;
    @SerializedName("app_logo")
    private String appLogo;
    @SerializedName("app_name")
    private String appName;
    /**
     * From here on, field names keep the snake-case form of their keys, and the matching accessors
     * follow them (getApp_background_image, setApp_background_image). Callers depend on those
     * exact accessor names, not on the Java field names.
     */
    @SerializedName("app_background_image")
    private String app_background_image;
    @SerializedName("app_background_no_color")
    private String app_background_no_color;
    @SerializedName("app_dialog_error_text_color")
    private String app_dialog_error_text_color;
    @SerializedName("app_dialog_image_fail")
    private String app_dialog_image_fail;
    @SerializedName("app_dialog_image_invalid_data")
    private String app_dialog_image_invalid_data;
    @SerializedName("app_dialog_image_limit_exceeded")
    private String app_dialog_image_limit_exceeded;
    @SerializedName("app_dialog_image_message")
    private String app_dialog_image_message;
    @SerializedName("app_dialog_image_success")
    private String app_dialog_image_success;
    @SerializedName("app_dialog_image_validate")
    private String app_dialog_image_validate;
    @SerializedName("app_dialog_success_text_color")
    private String app_dialog_success_text_color;
    /**
     * The default "0" survives when the key is missing, because the no-argument constructor runs
     * this initializer before Gson fills in the keys it finds. The value stays a string and is
     * read only through getApp_limiter_is_active, which also copes with null.
     */
    @SerializedName("app_limiter_is_active")
    private String app_limiter_is_active = "0";
    @SerializedName("app_message_text")
    private String app_message_text;
    /**
     * This is an int, so a missing key yields 0. No number is interpreted in this class; the value
     * is returned as given.
     */
    @SerializedName("app_message_type")
    private int app_message_type;
    /**
     * A null or empty value here is replaced with a default template the first time
     * getApp_text_check_user is called.
     */
    @SerializedName("app_text_check_user")
    private String app_text_check_user;
    @SerializedName("app_qsTileIcon")
    private String app_qsTileIcon;
    /**
     * Colour and image values are raw strings. Nothing in this class parses or validates them, so
     * a malformed value only shows up where it is finally used.
     */
    @SerializedName("background_color")
    private String backgroundColor;
    @SerializedName("border_color")
    private String borderColor;
    @SerializedName("button_color")
    private String buttonColor;
    @SerializedName("card_color")
    private String cardColor;
    @SerializedName("card_color_logo")
    private String cardColorLogo;
    @SerializedName("registro_color")
    private String registroColor;
    @SerializedName("default_config_icon")
    private String defaultConfigIcon;
    @SerializedName("icon_color")
    private String iconColor;
    /**
     * The logo width and height are plain ints with no unit or range check here. A missing key
     * gives 0 for each.
     */
    @SerializedName("logo_height")
    private int logo_height;
    @SerializedName("logo_width")
    private int logo_width;
    /**
     * This is an int that is 0 when the key is absent. It is passed through unchanged, with no
     * meaning attached in this class.
     */
    @SerializedName("show_config_mode")
    private int show_config_mode;
    @SerializedName("status_color")
    private String statusColor;
    @SerializedName("text_color")
    private String textColor;


    /**
     * Gson can create the object through this no-argument constructor. That is what lets field
     * initializers, such as the "0" limiter default, take effect for keys the JSON leaves out.
     */
    public AppConfig() {
    }

    public String getAppConfigItemBackgroundColor() {
        return appConfigItemBackgroundColor;
    }

    public String getAppContactIcon() {
        return appContactIcon;
    }

    public String getAppContactLink() {
        return appContactLink;
    }

    public String getAppDialogConfigBackgroundColor() {
        return appDialogConfigBackgroundColor;
    }

    public String getAppDialogErrorBackgroundColor() {
        return appDialogErrorBackgroundColor;
    }

    public String getAppDialogSuccessBackgroundColor() {
        return appDialogSuccessBackgroundColor;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public String getAppName() {
        return appName;
    }

    public String getApp_background_image() {
        return app_background_image;
    }

    public String getApp_background_no_color() {
        return app_background_no_color;
    }

    public String getApp_dialog_error_text_color() {
        return app_dialog_error_text_color;
    }

    public String getApp_dialog_image_fail() {
        return app_dialog_image_fail;
    }

    public String getApp_dialog_image_invalid_data() {
        return app_dialog_image_invalid_data;
    }

    public String getApp_dialog_image_limit_exceeded() {
        return app_dialog_image_limit_exceeded;
    }

    public String getApp_dialog_image_message() {
        return app_dialog_image_message;
    }

    public String getApp_dialog_image_success() {
        return app_dialog_image_success;
    }

    public String getApp_dialog_image_validate() {
        return app_dialog_image_validate;
    }

    public String getApp_dialog_success_text_color() {
        return app_dialog_success_text_color;
    }

    /**
     * Only the exact string "1" yields true. Values such as "0", "true", " 1" or null all yield
     * false. Calling equals on the literal keeps a null field from throwing.
     */
    public boolean getApp_limiter_is_active() {
        return "1".equals(app_limiter_is_active);
    }

    public String getApp_message_text() {
        return app_message_text;
    }

    public int getApp_message_type() {
        return app_message_type;
    }

    public String getApp_qsTileIcon() {
        return app_qsTileIcon;
    }

    /**
     * This getter has a side effect: a null or empty field is overwritten with the default
     * template. Later calls, and any serialization of this object afterwards, then see the
     * template instead of the missing value. Setting null or "" through setApp_text_check_user
     * makes the next call restore the default.
     */
    public String getApp_text_check_user() {
        if (app_text_check_user == null || app_text_check_user.isEmpty()){
            // The default holds the placeholders {username}, {validate}, {days}, {connections} and
            // {limit_connections}, with <br> separating its four lines. No substitution happens
            // here; the text is returned with the placeholders intact.
            app_text_check_user = "\uD83D\uDC64 Usuário: {username}<br>" +
                    "\uD83D\uDCC6 Expira em: {validate}<br>" +
                    "\uD83D\uDCC5 Dias: {days}<br>" +
                    "\uD83D\uDEAB Conexões: {connections}|{limit_connections}";
        }
        return app_text_check_user;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public String getCardColor() {
        return cardColor;
    }

    public String getDefaultConfigIcon() {
        return defaultConfigIcon;
    }

    public String getIconColor() {
        return iconColor;
    }

    public int getLogo_height() {
        return logo_height;
    }

    public int getLogo_width() {
        return logo_width;
    }

    public String getRegistroColor() {
        return registroColor;
    }

    public int getShow_config_mode() {
        return show_config_mode;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getCardColorLogo() {
        return cardColorLogo;
    }

    public void setAppConfigItemBackgroundColor(String appConfigItemBackgroundColor) {
        this.appConfigItemBackgroundColor = appConfigItemBackgroundColor;
    }

    public void setAppContactIcon(String appContactIcon) {
        this.appContactIcon = appContactIcon;
    }

    public void setAppContactLink(String appContactLink) {
        this.appContactLink = appContactLink;
    }

    public void setAppDialogConfigBackgroundColor(String appDialogConfigBackgroundColor) {
        this.appDialogConfigBackgroundColor = appDialogConfigBackgroundColor;
    }

    public void setAppDialogErrorBackgroundColor(String appDialogErrorBackgroundColor) {
        this.appDialogErrorBackgroundColor = appDialogErrorBackgroundColor;
    }

    public void setAppDialogSuccessBackgroundColor(String appDialogSuccessBackgroundColor) {
        this.appDialogSuccessBackgroundColor = appDialogSuccessBackgroundColor;
    }

    public void setAppLogo(String appLogo) {
        this.appLogo = appLogo;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setApp_background_image(String app_background_image) {
        this.app_background_image = app_background_image;
    }

    public void setApp_background_no_color(String app_background_no_color) {
        this.app_background_no_color = app_background_no_color;
    }

    public void setApp_dialog_error_text_color(String app_dialog_error_text_color) {
        this.app_dialog_error_text_color = app_dialog_error_text_color;
    }

    public void setApp_dialog_image_fail(String app_dialog_image_fail) {
        this.app_dialog_image_fail = app_dialog_image_fail;
    }

    public void setApp_dialog_image_invalid_data(String app_dialog_image_invalid_data) {
        this.app_dialog_image_invalid_data = app_dialog_image_invalid_data;
    }

    public void setApp_dialog_image_limit_exceeded(String app_dialog_image_limit_exceeded) {
        this.app_dialog_image_limit_exceeded = app_dialog_image_limit_exceeded;
    }

    public void setApp_dialog_image_message(String app_dialog_image_message) {
        this.app_dialog_image_message = app_dialog_image_message;
    }

    public void setApp_dialog_image_success(String app_dialog_image_success) {
        this.app_dialog_image_success = app_dialog_image_success;
    }

    public void setApp_dialog_image_validate(String app_dialog_image_validate) {
        this.app_dialog_image_validate = app_dialog_image_validate;
    }

    public void setApp_dialog_success_text_color(String app_dialog_success_text_color) {
        this.app_dialog_success_text_color = app_dialog_success_text_color;
    }

    /**
     * Any string is accepted. Only "1" later reads as active, and null makes the getter return
     * false.
     */
    public void setApp_limiter_is_active(String app_limiter_is_active) {
        this.app_limiter_is_active = app_limiter_is_active;
    }

    public void setApp_message_text(String app_message_text) {
        this.app_message_text = app_message_text;
    }

    public void setApp_message_type(int app_message_type) {
        this.app_message_type = app_message_type;
    }

    public void setApp_qsTileIcon(String app_qsTileIcon) {
        this.app_qsTileIcon = app_qsTileIcon;
    }

    /**
     * Storing null or "" does not stick past the next read, because getApp_text_check_user
     * replaces either with its default template.
     */
    public void setApp_text_check_user(String app_text_check_user) {
        this.app_text_check_user = app_text_check_user;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }

    public void setCardColor(String cardColor) {
        this.cardColor = cardColor;
    }

    public void setDefaultConfigIcon(String defaultConfigIcon) {
        this.defaultConfigIcon = defaultConfigIcon;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    public void setLogo_height(int logo_height) {
        this.logo_height = logo_height;
    }

    public void setLogo_width(int logo_width) {
        this.logo_width = logo_width;
    }

    public void setRegistroColor(String registroColor) {
        this.registroColor = registroColor;
    }

    public void setShow_config_mode(int show_config_mode) {
        this.show_config_mode = show_config_mode;
    }

    public void setStatusColor(String statusColor) {
        this.statusColor = statusColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setCardColorLogo(String cardColorLogo) {
        this.cardColorLogo = cardColorLogo;
    }
}
