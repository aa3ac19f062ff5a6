package com.cloud.dc.data.entity;

import com.cloud.dc.node.log.DestNode;
import com.cloud.dc.node.log.ImmutableMetrics;
import com.cloud.dc.node.log.NodeLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Assembles a forest of node links under an artificial root, keyed by executor UID plus node name,
 * then converts it to a NodeTree.
 */
public class NodeTreeBuilder {

	private Map<Context, Context> index;

	private Context root;

	public NodeTreeBuilder() {
		index = new HashMap<>();
		// Sentinel root with null identity and errorNum -1; it becomes the root of the built tree.
		root = new Context(null, null, null, null, -1, null);
		index.put(root, root);
	}

	/**
	 * convert fragment into a link linking adjacent nodes
	 *
	 * @param executorUID
	 *            calculated summary executor UID
	 * @param nodeName
	 *            calculated summary node name
	 * @param destNode
	 *            original destination node
	 * @param nodeType
	 *            calculated type of node
	 * @param errorNum
	 *            calculated number of node errors
	 * @param nodeState
	 *            calculated state of node
	 * @param metrics
	 *            calculated metrics
	 */
	public void insert(String executorUID, String nodeName, DestNode destNode, String nodeType, NodeLog.State nodeState,
			long errorNum, ImmutableMetrics metrics) {
		/* the destination node becomes the parent of the given node */
		Context context = new Context(executorUID, nodeName, nodeType, nodeState, errorNum, metrics);
		// The destination context borrows this node's type, state, errors and metrics, because
		// only its identity is known here.
		Context destContext = new Context(destNode.getExecutorUID(), destNode.getNodeName(), nodeType, nodeState,
				errorNum, metrics);

		Context indexedParent = this.index.get(destContext);
		Context indexedChild = this.index.get(context);

		// Parent already indexed: attach the node under it. An existing entry for the node itself
		// is detached from its old parent and replaced, and its subtree moves under the node.
		if (indexedParent != null) {
			if (indexedChild != null) {
				indexedChild.delete();
				context.adoptChildren(indexedChild);
			}
			indexedParent.addChild(context);
			this.index.put(context, context);
		} else if (indexedChild != null) {
			// Node seen before only as a destination: insert the new destination between it and
			// its old parent, keeping its subtree under the node's own data.
			Context oldParent = indexedChild.getParent();
			indexedChild.delete();
			oldParent.addChild(destContext);
			this.index.put(destContext, destContext);
			context.adoptChildren(indexedChild);
			destContext.addChild(context);
			this.index.put(context, context);
		} else {
			// Neither end known: start a new branch under the root with the destination above the
			// node.
			root.addChild(destContext);
			this.index.put(destContext, destContext);
			destContext.addChild(context);
			this.index.put(context, context);
		}
	}

	/**
	 * convert builder into a tree
	 *
	 * @return root of tree with metrics and errorNum summarized
	 */
	public NodeTree build() {
		NodeTree root = new NodeTree(this.root.getExecutorUID(), this.root.getNodeName(), this.root.getNodeType(),
				this.root.getNodeState(), this.root.getErrorNum(), this.root.getMetrics());
		dfs(root, this.root);
		return root;
	}

	/**
	 * Copies the Context structure recursively, one NodeTree per Context; deep chains give deep
	 * recursion.
	 */
	private void dfs(NodeTree summarizedContext, Context context) {
		final Set<Context> children = context.getChildren();
		for (Context child : children) {
			final NodeTree summarizedChild = new NodeTree(child.getExecutorUID(), child.getNodeName(),
					child.getNodeType(), child.getNodeState(), child.getErrorNum(), child.getMetrics());
			// The child joins its parent's set only when complete, since its hash covers its children.
			dfs(summarizedChild, child);
			summarizedContext.setChild(summarizedChild);
		}
	}

	private static class Context {

		private Context parent;

		private Set<Context> children;

		private final String executorUID;

		private final String nodeName;

		private final String nodeType;

		private final NodeLog.State nodeState;

		private final long errorNum;

		private final ImmutableMetrics metrics;

		public Context(String executorUID, String nodeName, String nodeType, NodeLog.State nodeState, long errorNum,
				ImmutableMetrics metrics) {
			this.nodeType = nodeType;
			this.nodeState = nodeState;
			this.errorNum = errorNum;
			this.metrics = metrics;
			this.children = new HashSet<>();

			this.executorUID = executorUID;
			this.nodeName = nodeName;
			this.parent = null;
		}

		public String getNodeType() {
			return nodeType;
		}

		public NodeLog.State getNodeState() {
			return nodeState;
		}

		public long getErrorNum() {
			return errorNum;
		}

		public ImmutableMetrics getMetrics() {
			return metrics;
		}

		public String getExecutorUID() {
			return executorUID;
		}

		public String getNodeName() {
			return nodeName;
		}

		public Context getParent() {
			return parent;
		}

		public Set<Context> getChildren() {
			return children;
		}

		public void addChild(Context context) {
			context.parent = this;
			children.add(context);
		}

		/**
		 * Moves every child of the given context under this one.
		 */
		public void adoptChildren(Context context) {
			for (Context child : context.getChildren()) {
				addChild(child);
			}
		}

		@Override
		public String toString() {
			return "NodeTreeContext{" + "executorUID='" + executorUID + '\'' + ", nodeName='" + nodeName + '\'' + '}';
		}

		/**
		 * Identity is executor UID plus node name only, so differing metrics or state still map to
		 * the same index entry.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			Context that = (Context) o;
			return Objects.equals(executorUID, that.executorUID) && Objects.equals(nodeName, that.nodeName);
		}

		@Override
		public int hashCode() {
			return Objects.hash(executorUID, nodeName);
		}

		/**
		 * Detaches from the parent only; the parent field is left set until addChild overwrites
		 * it. Fails on a context that has no parent.
		 */
		public void delete() {
			parent.children.remove(this);
		}

	}

}
