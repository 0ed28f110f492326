package com.soldelia.baseradio.models;

/**
 * A server notice holding its text and a link, with getters only.
 */
public class Notice {

    private String notice;
    private String link;

    public String getNotice() { return notice; }

    public String getLink() { return link; }
}
