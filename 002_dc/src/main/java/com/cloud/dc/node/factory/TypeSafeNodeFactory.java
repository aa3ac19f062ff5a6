package com.cloud.dc.node.factory;

import com.cloud.dc.node.Node;

import org.json.JSONObject;

/**
 * The implementation of <code>NodeFactory</code> that reads the node type and the effective configuration from the
 * given JSON config and creates the corresponding node with them.
 */
public abstract class TypeSafeNodeFactory implements NodeFactory {

    @Override
    public Node create(String nodeName, String config) throws Exception {
        // Config must be a JSON object with keys "NodeType" and "Config". A missing key throws
        // JSONException, and a non-string NodeType throws ClassCastException.
        JSONObject jsonObject = new JSONObject(config);
        String nodeType = (String) jsonObject.get("NodeType");

        // For {"NodeType":"a","Config":{"x":1}}, nodeType is "a" and effConfig is {"x":1}.
        String effConfig = jsonObject.get("Config").toString();
        return create0(nodeName, nodeType, effConfig);
    }

    /**
     * Create a node with raw info of node type and effective configuration of this node ready.
     *
     * @param nodeName
     *            the desired node name.
     * @param nodeType
     *            node type provided in the config.
     * @param effConfig
     *            effective configuration of related node ready.
     * @return created node.
     * @throws Exception
     *             if the node type is unknown or node creation failed.
     */
    protected abstract Node create0(String nodeName, String nodeType, String effConfig) throws Exception;
}
