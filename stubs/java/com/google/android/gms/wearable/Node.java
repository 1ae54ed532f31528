// Stand-in for Google Play Services (wearable): a device on the link.
package com.google.android.gms.wearable;

public class Node {
    private final String id;

    Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
