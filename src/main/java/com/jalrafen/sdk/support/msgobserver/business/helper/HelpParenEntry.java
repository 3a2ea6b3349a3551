/*
 * Holds two lists of HelpEntry, forums and posts, each settable on its own; both stay null until
 * their setters run, and the getters return the stored lists directly.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.util.ArrayList;

public class HelpParenEntry {
    private ArrayList<HelpEntry> forums;
    private ArrayList<HelpEntry> posts;

    public ArrayList<HelpEntry> getForums() {
        return forums;
    }

    public void setForums(ArrayList<HelpEntry> forums) {
        this.forums = forums;
    }

    public ArrayList<HelpEntry> getPosts() {
        return posts;
    }

    public void setPosts(ArrayList<HelpEntry> posts) {
        this.posts = posts;
    }
}
