package com.soldelia.baseradio.models;

/**
 * The server's station list: the stations changed since the last_update asked for, and the new last_update.
 */
public class Stations {

    /**
     * This is null when the reply has no "stations" key. The splash screen then saves nothing.
     */
    private Station[] stations;
    private String last_update;

    public Station[] getStations() { return stations; }

    public String getLast_update() { return last_update; }
}
