// Stand-in for Google Play Services (wearable): a message as its receiver sees it.
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String path;
    private final String sourceNodeId;

    MessageEvent(String path, String sourceNodeId) {
        this.path = path;
        this.sourceNodeId = sourceNodeId;
    }

    public String getPath() {
        return path;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }
}
