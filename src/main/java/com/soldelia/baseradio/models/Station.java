package com.soldelia.baseradio.models;

/**
 * A radio station, as the server sends it (Gson) and as DatabaseManager stores it.
 */
public class Station {

    /**
     * nid is the primary key of the stations table and the key for cached logos. Gson builds a
     * Station with its no-arg constructor, so imagen "" and favorite "N" stay when the JSON lacks
     * those keys.
     */
    private int nid;
    private String name;
    // Base64 logo, "" when the station only has a logo_webp URL
    private String imagen = "";
    private String logo_webp;
    // "Y" or "N"
    private String favorite = "N";
    private String long_description;
    private String frequency;
    private String website;
    private String facebook;
    private String streaming;
    // 0 = not working
    private int status;
    // Unix seconds of the last server check
    private int last_check;
    /**
     * Count of local plays. save_stations keeps it when the server sends the station again.
     */
    private int playbacks;

    public int getNid() { return nid; }

    public String getName() { return name; }

    public String getImagen() { return imagen; }

    public String getLogo_webp() { return logo_webp; }

    public String getFavorite() { return favorite; }

    public void setFavorite(String favorite) { this.favorite = favorite; }

    public String getLong_description() { return long_description; }

    public String getFrequency() { return frequency; }

    public String getWebsite() { return website; }

    public String getFacebook() { return facebook; }

    public String getStreaming() { return streaming; }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    public int getLast_check() { return last_check; }

    public void setLast_check(int last_check) { this.last_check = last_check; }

    public int getPlaybacks() { return playbacks; }

    public void setPlaybacks(int playbacks) { this.playbacks = playbacks; }

    /**
     * One more play.
     */
    public void add_playback() { playbacks++; }
}
