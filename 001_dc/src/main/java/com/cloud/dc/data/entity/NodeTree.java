/*
 * Per-node view used to present executor nodes as a tree: each node carries its identity, type,
 * state, error count and one metrics snapshot, plus a mutable set of child trees. Equality and
 * hashing cover every field, children included, so two trees are equal only when their whole
 * subtrees match.
 */
package com.cloud.dc.data.entity;

import com.cloud.dc.node.log.ImmutableMetrics;
import com.cloud.dc.node.log.Metrics;
import com.cloud.dc.node.log.NodeLog;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class NodeTree {

	private final String executorUID;

	private final String nodeName;

	private final NodeLog.State nodeState;

	private final String nodeType;

	private final ImmutableMetrics metrics;

	private final long errorNum;

	/**
	 * As a HashSet, children with equal subtrees collapse into one entry, and a child must be
	 * complete before setChild, because changing it afterwards changes its hash while it sits in
	 * this set.
	 */
	private final Set<NodeTree> children;

	public NodeTree(String executorUID, String nodeName, String nodeType, NodeLog.State nodeState, long errorNum,
			ImmutableMetrics metrics) {
		this.executorUID = executorUID;
		this.nodeName = nodeName;
		this.nodeType = nodeType;
		this.nodeState = nodeState;
		this.errorNum = errorNum;
		this.metrics = metrics;
		children = new HashSet<>();
	}

	public void setChild(NodeTree child) {
		children.add(child);
	}

	public Set<NodeTree> getChildren() {
		// Returns the live set, so callers can change the tree directly.
		return children;
	}

	public String getExecutorUID() {
		return executorUID;
	}

	public String getNodeName() {
		return nodeName;
	}

	public NodeLog.State getNodeState() {
		return nodeState;
	}

	public String getNodeType() {
		return nodeType;
	}

	/**
	 * Exposes the stored ImmutableMetrics under the Metrics type.
	 */
	public Metrics getMetrics() {
		return metrics;
	}

	public long getErrorNum() {
		return errorNum;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		NodeTree nodeTree = (NodeTree) o;
		return Objects.equals(errorNum, nodeTree.errorNum) && Objects.equals(executorUID, nodeTree.executorUID)
				&& Objects.equals(nodeName, nodeTree.nodeName) && Objects.equals(nodeState, nodeTree.nodeState)
				&& Objects.equals(nodeType, nodeTree.nodeType) && Objects.equals(metrics, nodeTree.metrics)
				&& Objects.equals(children, nodeTree.children);
	}

	@Override
	public int hashCode() {
		return Objects.hash(executorUID, nodeName, nodeState, nodeType, metrics, errorNum, children);
	}

	@Override
	public String toString() {
		return "NodeTree{" + "executorUID='" + executorUID + '\'' + ", nodeName='" + nodeName + '\'' + ", nodeState="
				+ nodeState + ", nodeType='" + nodeType + '\'' + ", metrics=" + metrics + ", errorNum=" + errorNum
				+ ", children=" + children + '}';
	}

}
