package com.soldelia.baseradio.models;

/**
 * Holds one song name, exposed through a getter only.
 */
public class SongName {

    private String name;

    public String getName() { return name; }
}
