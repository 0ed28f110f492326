package com.soldelia.baseradio.models;

/**
 * Wrapper for an array of Notice entries, read through its getter.
 */
public class Notices {

    private Notice[] notices;

    public Notice[] getNotices() { return notices; }
}
