/*
 * Supplies the anchor name to use for a given node when serializing.
 */
package com.torrovo.ai.lib.snakeyaml.serializer;

import com.torrovo.ai.lib.snakeyaml.nodes.Node;

public interface AnchorGenerator {
    String nextAnchor(Node node);
}
