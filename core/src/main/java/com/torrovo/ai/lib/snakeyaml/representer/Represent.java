/*
 * Declares how one Java object is turned into a YAML node.
 */
package com.torrovo.ai.lib.snakeyaml.representer;

import com.torrovo.ai.lib.snakeyaml.nodes.Node;

public interface Represent {
    Node representData(Object data);
}
