/*
 * Describes a secondary content item by its URL, a start position within the primary content, and
 * a persistence flag, all fixed in the constructor and read through getters.
 */
package com.drataza.lvmediaplayer;

public class LVSecondaryContent{

    private String mUrl = null;
    private int mStartPositionInPrimary = -1;
    private boolean mbPersistent = false;

    public LVSecondaryContent(String u, int startPositionInPrimary, boolean bPersistent) {
        mUrl = u;
        mStartPositionInPrimary = startPositionInPrimary;
        mbPersistent = bPersistent;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getStartPositionInPrimary() {
        return mStartPositionInPrimary;

    }

    public boolean isPersistent() {

        return mbPersistent;
    }

}
