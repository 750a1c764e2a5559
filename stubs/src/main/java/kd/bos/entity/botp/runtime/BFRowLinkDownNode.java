package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform: a bill in the tree of downstream links, with its target bills as
 * child nodes.
 */
public class BFRowLinkDownNode {

    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
