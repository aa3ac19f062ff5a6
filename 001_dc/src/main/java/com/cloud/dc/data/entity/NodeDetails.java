/*
 * Collects what one node's logs report: the latest type, state and destination replace the old
 * values, while errors and metrics are appended to two histories. Each history holds at most
 * HISTORY_CAPACITY entries and drops the oldest first. ExecutorDetails creates one instance per
 * node name and calls resolve for each heartbeat. Getters return read-only views, and the copy
 * constructor gives independent lists.
 */
package com.cloud.dc.data.entity;

import com.cloud.dc.message.report.ErrorEvent;
import com.cloud.dc.node.log.DestNode;
import com.cloud.dc.node.log.ImmutableMetrics;
import com.cloud.dc.node.log.Metrics;
import com.cloud.dc.node.log.NodeLog;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public final class NodeDetails implements Serializable {

	private static final int HISTORY_CAPACITY = 100;

	private DestNode destNode;

	/**
	 * Stays null until the first resolve call, since the name-only constructor doesn't set it.
	 */
	private NodeLog.State nodeState;

	private String nodeType;

	private final String nodeName;

	/* All elements are time-ordered. */
	private final LinkedList<ErrorEvent> nodeErrorHistory;

	private final LinkedList<ImmutableMetrics> nodeMetricsHistory;

	public NodeDetails(String nodeName) {
		this.nodeName = nodeName;
		nodeErrorHistory = new LinkedList<>();
		nodeMetricsHistory = new LinkedList<>();
		// Placeholder destination until a log reports one.
		destNode = DestNode.UNKNOWN;
		nodeType = null;
	}

	/* copy constructor */
	public NodeDetails(NodeDetails sample) {
		this.destNode = sample.destNode;
		this.nodeState = sample.nodeState;
		this.nodeName = sample.nodeName;
		this.nodeErrorHistory = new LinkedList<>(sample.nodeErrorHistory);
		this.nodeMetricsHistory = new LinkedList<>(sample.nodeMetricsHistory);
		this.nodeType = sample.nodeType;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getNodeType() {
		return nodeType;
	}

	public NodeLog.State getNodeState() {
		return nodeState;
	}

	public DestNode getDestNode() {
		return destNode;
	}

	public long getNodeErrNum() {
		// Counts only retained errors, so it never exceeds HISTORY_CAPACITY.
		return nodeErrorHistory.size();
	}

	public List<Metrics> getNodeMetricsHistory() {
		return Collections.unmodifiableList(nodeMetricsHistory);
	}

	public List<ErrorEvent> getNodeErrorHistory() {
		return Collections.unmodifiableList(nodeErrorHistory);
	}

	public ImmutableMetrics getLastMetrics() {
		// Returns null when no metrics have been resolved yet.
		return nodeMetricsHistory.size() != 0 ? nodeMetricsHistory.getLast() : null;
	}

	public void resolve(NodeLog log) {
		List<ErrorEvent> errors = log.getErrors();
		List<Metrics> metricsList = log.getMetricsList();
		DestNode destNode = log.getDestNode();
		NodeLog.State nodeState = log.getNodeState();
		nodeType = log.getType();

		// Example: with 98 errors held and 5 new ones, the first 2 fill the list to 100 and the
		// next 3 each evict the oldest, leaving the newest 100.
		for (ErrorEvent error : errors) {
			if (nodeErrorHistory.size() == HISTORY_CAPACITY) {
				nodeErrorHistory.removeFirst();
			}
			nodeErrorHistory.addLast(error);
		}
		for (Metrics metrics : metricsList) {
			if (nodeMetricsHistory.size() == HISTORY_CAPACITY) {
				nodeMetricsHistory.removeFirst();
			}
			// Each Metrics is wrapped in an ImmutableMetrics before it is stored, and
			// getNodeMetricsHistory returns the stored entries typed as Metrics.
			nodeMetricsHistory.addLast(new ImmutableMetrics(metrics));
		}
		this.destNode = destNode;
		this.nodeState = nodeState;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		NodeDetails details = (NodeDetails) o;
		return Objects.equals(destNode, details.destNode) && Objects.equals(nodeState, details.nodeState)
				&& Objects.equals(nodeType, details.nodeType) && Objects.equals(nodeName, details.nodeName)
				&& Objects.equals(nodeErrorHistory, details.nodeErrorHistory)
				&& Objects.equals(nodeMetricsHistory, details.nodeMetricsHistory);
	}

	@Override
	public int hashCode() {
		return Objects.hash(destNode, nodeState, nodeType, nodeName, nodeErrorHistory, nodeMetricsHistory);
	}

	@Override
	public String toString() {
		return "NodeDetails{" + "destNode=" + destNode + ", nodeState=" + nodeState + ", nodeType='" + nodeType + '\''
				+ ", nodeName='" + nodeName + '\'' + ", nodeErrorHistory=" + nodeErrorHistory + ", nodeMetricsHistory="
				+ nodeMetricsHistory + '}';
	}

}
