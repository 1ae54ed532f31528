// Stand-in for Google Play Services (wearable): the watch sees the phone as its one connected node.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class NodeApi {
    public static class GetConnectedNodesResult {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>(
                new GetConnectedNodesResult(Collections.singletonList(new Node(MessageApi.PHONE_NODE))));
    }
}
