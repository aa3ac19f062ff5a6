/*
 * Maps node-type strings to Node classes, found by scanning a package for NodeType-annotated
 * subtypes, and builds and initializes nodes of the requested type on demand.
 */
package com.cloud.dc.node.factory;

import com.cloud.dc.node.Node;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectiveNodeFactory extends TypeSafeNodeFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReflectiveNodeFactory.class);

    private File dataDir;
    private Map<String, Class<? extends Node>> provider;

    public ReflectiveNodeFactory(File dataDir, String resourcePkg) throws Exception {
        this.dataDir = dataDir;
        provider = new HashMap<>();

        Reflections reflections = new Reflections(resourcePkg, new SubTypesScanner(false /* don't exclude Object.class */));
        Set<Class<? extends Node>> classes = reflections.getSubTypesOf(Node.class);

        for (Class<? extends Node> clazz : classes) {
            NodeType annotation = clazz.getAnnotation(NodeType.class);
            if (annotation != null) {
                String nodeType = annotation.value();
                if (provider.containsKey(nodeType)) {
                    LOGGER.warn("Duplicate node type: " + nodeType);
                }
                // When a type is duplicated, the class seen last wins, and set iteration order
                // decides which class that is.
                provider.put(nodeType, clazz);
            }
        }
    }

    @Override
    protected Node create0(String nodeName, String nodeType, String effConfig) throws Exception {
        Class<? extends Node> clazz = provider.get(nodeType);
        if (clazz != null) {
            // The class needs an accessible no-argument constructor; init is called right after,
            // before the node is handed out.
            Node node = clazz.newInstance();
            // The data directory is per type, not per node: with dataDir /srv/data and type
            // worker, every worker node gets /srv/data/worker.
            node.init(nodeName, nodeType, effConfig, new File(dataDir.getCanonicalPath() + File.separator + nodeType));
            return node;
        } else {
            throw new ClassNotFoundException("Node type not found: " + nodeType + ". ");
        }
    }
}
