/*
 * Holds one connection profile that Gson deserializes from JSON, together with the mode names and
 * a port cursor used while reading it. getConfigMode turns the textual config_mode into a numeric
 * code. A few getters normalize missing values: payload and sni return "" instead of null, and
 * icon_image returns null instead of "". getUdp_port parses a comma-separated port list on every
 * call. When the list holds several ports, it advances the static lastIndexPort, so successive
 * calls step through the list; that cursor is state shared by all instances.
 */
package com.config.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

public class Config {
    /**
     * getConfigMode compares config_mode against these names case-insensitively. SSH_DIRECT is not
     * checked there, so it gets the fallback code 1.
     */
    public static String SSL_PROXY = "SSL_PROXY";
    public static String SSL_DIRECT = "SSL_DIRECT";
    public static String SSH_PROXY = "SSH_PROXY";
    public static String SSH_DIRECT = "SSH_DIRECT";
    public static String OVPN_PROXY = "OVPN_PROXY";
    public static String OVPN_SSL = "OVPN_SSL";
    public static String OVPN_SSL_PROXY = "OVPN_SSL_PROXY";
    public static String V2RAY = "V2RAY";
    public static String V2RAY_PROXY = "V2RAY_PROXY";
    public static String V2RAY_SSL_PROXY = "V2RAY_SSL_PROXY";

    /**
     * One cursor is shared by every Config instance. It indexes into whichever port list
     * getUdp_port parses next, not into a particular profile's list.
     */
    public static int lastIndexPort = 0;

    @SerializedName("category_id")
    private int category_id;
    @SerializedName("config_mode")
    private String config_mode;
    @SerializedName("config_openvpn")
    private String config_openvpn;
    @SerializedName("description")
    private String description;
    @SerializedName("domain")
    private String domain;
    @SerializedName("icon_image")
    private String icon_image;
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("password")
    private String password;
    @SerializedName("payload")
    private String payload;
    @SerializedName("primary_dns_server")
    private String primary_dns_server;
    @SerializedName("proxy_hostname")
    private String proxy_hostname;
    /**
     * The port fields are ints, so an absent key leaves 0 rather than null. udp_port, by contrast,
     * is a string so it can hold a list.
     */
    @SerializedName("proxy_port")
    private int proxy_port;
    @SerializedName("secondary_dns_server")
    private String secondary_dns_server;
    @SerializedName("server_hostname")
    private String server_hostname;
    @SerializedName("server_port")
    private int server_port;
    @SerializedName("sni")
    private String sni;
    @SerializedName("sort_order")
    private int sort_order;
    @SerializedName("status")
    private String status;
    @SerializedName("udp_port")
    private String udp_port;
    @SerializedName("url_check_user")
    private String url_check_user;
    @SerializedName("username")
    private String username;

    /**
     * The accessors for this field are named getV2ray_config and setV2ray_config rather than after
     * the field.
     */
    @SerializedName("config_v2ray")
    private String config_v2ray;
    @SerializedName("v2ray_uuid")
    private String v2ray_uuid;

    public static int getLastIndexPort() {
        return lastIndexPort;
    }

    /**
     * There is no range check here. On its next multi-port call, getUdp_port resets any cursor at
     * or past the last index to 0. Setting 0 makes the next multi-port call return the second
     * port.
     */
    public static void setLastIndexPort(int lastIndexPort) {
        Config.lastIndexPort = lastIndexPort;
    }

    public Config() {
    }

    public int getCategory_id() {
        return category_id;
    }

    /**
     * Returns -1 for a null or empty value and 2 to 10 for the modes tested below. Any other
     * non-empty string, including SSH_DIRECT or a misspelling, returns 1. For example, "ssl_proxy"
     * matches SSL_PROXY when case is ignored and yields 4, while "ssh" yields 1.
     */
    public int getConfigMode(){
        if (config_mode != null && !config_mode.isEmpty()){
            if (config_mode.equalsIgnoreCase(SSH_PROXY))
                return 2;
            else if (config_mode.equalsIgnoreCase(SSL_DIRECT))
                return 3;
            else if (config_mode.equalsIgnoreCase(SSL_PROXY))
                return 4;
            else if (config_mode.equalsIgnoreCase(OVPN_PROXY))
                return 5;
            else if (config_mode.equalsIgnoreCase(OVPN_SSL))
                return 6;
            else if (config_mode.equalsIgnoreCase(OVPN_SSL_PROXY))
                return 7;
            else if (config_mode.equalsIgnoreCase(V2RAY))
                return 8;
            else if (config_mode.equalsIgnoreCase(V2RAY_PROXY))
                return 9;
            else if (config_mode.equalsIgnoreCase(V2RAY_SSL_PROXY))
                return 10;

            return 1;
        }
        return -1;
    }

    public String getConfig_mode(){
        // Upper-cases with Locale.ROOT so the result does not depend on the device locale; a
        // Turkish locale would otherwise turn "i" into a dotted capital. The stored field keeps
        // its original case.
        return (config_mode != null ? config_mode.toUpperCase(Locale.ROOT) : null);
    }

    public String getConfig_openvpn() {
        return config_openvpn;
    }

    public String getDescription() {
        return description;
    }

    public String getDomain() {
        return domain;
    }

    public String getIcon_image() {
        // Collapses an empty string to null, so a null check alone is enough to detect a missing
        // icon.
        return (icon_image != null && !icon_image.isEmpty()) ? icon_image : null;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getPayload() {
        // Null becomes "", so callers can use the payload without a null check. getSni applies the
        // same rule.
        return payload == null ? "" : payload;
    }

    public String getPrimary_dns_server() {
        return primary_dns_server;
    }

    public String getProxy_hostname() {
        return proxy_hostname;
    }

    public int getProxy_port() {
        return proxy_port;
    }

    public String getSecondary_dns_server() {
        return secondary_dns_server;
    }

    public String getServer_hostname() {
        return server_hostname;
    }

    public int getServer_port() {
        return server_port;
    }

    public String getSni() {
        return sni == null ? "" : sni;
    }

    public int getSort_order() {
        return sort_order;
    }

    public String getStatus() {
        return status;
    }

    // Rotates through the comma-separated ports on each call.
    public int getUdp_port() {
        // The list is rebuilt from udp_port on every call. A null udp_port throws
        // NullPointerException at the split.
        ArrayList<Integer> listPorts = new ArrayList<>();

        // split drops trailing empty strings, so "7300," parses as the single port 7300. An empty
        // entry in the middle, as in "7300,,7400", throws NumberFormatException at parseFloat.
        String[] ports = udp_port.split(",");

        for (String p : ports) {
            // Parsing as a float and truncating accepts entries like "7300.0" or " 7300", since
            // parseFloat ignores surrounding whitespace. Both yield 7300, and "7300.9" also yields
            // 7300.
            int port = (int) Float.parseFloat(p);
            listPorts.add(port);
        }

        // A single port is returned without reading or moving the shared cursor.
        if (listPorts.size() == 1)
            return listPorts.get(0);
        else {
            // The cursor is advanced before it is read. Starting from 0 with "7100,7200,7300",
            // successive calls return 7200, 7300, 7100. A cursor of 3 left by a four-port list
            // resets to 0 on a two-port list, which then returns its first port.
            if (lastIndexPort >= listPorts.size()-1)
                lastIndexPort = 0;
            else
                lastIndexPort++;
            return listPorts.get(lastIndexPort);
        }
    }

    public String getUrl_check_user() {
        return url_check_user;
    }

    public String getUsername() {
        return username;
    }

    public String getV2ray_config() {
        return config_v2ray;
    }

    public String getV2ray_uuid() {
        return v2ray_uuid;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public void setConfig_mode(String config_mode) {
        this.config_mode = config_mode;
    }

    public void setConfig_openvpn(String config_openvpn) {
        this.config_openvpn = config_openvpn;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setIcon_image(String icon_image) {
        this.icon_image = icon_image;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setPrimary_dns_server(String primary_dns_server) {
        this.primary_dns_server = primary_dns_server;
    }

    public void setProxy_hostname(String proxy_hostname) {
        this.proxy_hostname = proxy_hostname;
    }

    public void setProxy_port(int proxy_port) {
        this.proxy_port = proxy_port;
    }

    public void setSecondary_dns_server(String secondary_dns_server) {
        this.secondary_dns_server = secondary_dns_server;
    }

    public void setServer_hostname(String server_hostname) {
        this.server_hostname = server_hostname;
    }

    public void setServer_port(int server_port) {
        this.server_port = server_port;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }

    public void setSort_order(int sort_order) {
        this.sort_order = sort_order;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Expected to hold comma-separated numbers. Nothing is checked until getUdp_port parses the
     * value.
     */
    public void setUdp_port(String udp_port) {
        this.udp_port = udp_port;
    }

    public void setUrl_check_user(String url_check_user) {
        this.url_check_user = url_check_user;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setV2ray_config(String config_v2ray) {
        this.config_v2ray = config_v2ray;
    }

    public void setV2ray_uuid(String v2ray_uuid) {
        this.v2ray_uuid = v2ray_uuid;
    }
}
