/*
 * Keeps the latest known state of one executor: the address and OS fields from its newest
 * heartbeat, details for each node keyed by node name, and a bounded history of executor-level
 * errors. resolveHeartbeat overwrites the snapshot fields and passes each node's log to its
 * NodeDetails, creating that entry the first time the node appears. addExecutorError records
 * errors apart from heartbeats. summarize folds it all into an ExecutorSummary, and the copy
 * constructor gives a snapshot that later updates to the source don't reach.
 */
package com.cloud.dc.data.entity;

import com.cloud.dc.message.report.ErrorEvent;
import com.cloud.dc.message.report.Heartbeat;
import com.cloud.dc.node.log.NodeLog;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ExecutorDetails implements Serializable {

	private static final int ERR_HISTORY_CAPACITY = 100;

	private final String executorUID;

	/**
	 * Entries are added by resolveHeartbeat and dropped only by removeNodeDetails, so a node
	 * missing from later heartbeats keeps its last data.
	 */
	private final Map<String, NodeDetails> nodeDetailsMap;

	private final LinkedList<ErrorEvent> executorErrorHistory;

	/**
	 * Moves in step with executorErrorHistory in addExecutorError, so it always equals that list's
	 * size and stays between 0 and ERR_HISTORY_CAPACITY.
	 */
	private long executorErrNum;

	private long heartbeatTimestamp;

	private String innerIP;

	private String outerIP;

	private String osName;

	public ExecutorDetails(String executorUID) {
		this.executorUID = executorUID;
		this.executorErrNum = 0;
		this.nodeDetailsMap = new HashMap<>();
		this.executorErrorHistory = new LinkedList<>();
		this.heartbeatTimestamp = 0;
		this.innerIP = null;
		this.outerIP = null;
		this.osName = null;
	}

	/* copy constructor */
	public ExecutorDetails(ExecutorDetails sample) {
		this.executorUID = sample.executorUID;
		this.executorErrNum = sample.executorErrNum;
		/* clone nodes details */
		this.nodeDetailsMap = new HashMap<>();
		// Each NodeDetails is copied so later resolve calls on the sample don't change this copy;
		// the error list below is a new list holding the same ErrorEvent objects.
		for (Map.Entry<String, NodeDetails> entry : sample.nodeDetailsMap.entrySet()) {
			this.nodeDetailsMap.put(entry.getKey(), new NodeDetails(entry.getValue()));
		}
		this.executorErrorHistory = new LinkedList<>(sample.executorErrorHistory);
		this.heartbeatTimestamp = sample.heartbeatTimestamp;
		this.innerIP = sample.innerIP;
		this.outerIP = sample.outerIP;
		this.osName = sample.osName;
	}

	public void resolveHeartbeat(Heartbeat heartbeat) {
		heartbeatTimestamp = heartbeat.getHeartbeatTimestamp();
		innerIP = heartbeat.getInnerIP();
		outerIP = heartbeat.getOuterIP();
		osName = heartbeat.getOSName();
		Map<String, NodeLog> nodeLogMap = heartbeat.getNodeLogMap();
		for (Map.Entry<String, NodeLog> entry : nodeLogMap.entrySet()) {
			String nodeName = entry.getKey();
			NodeLog nodeLog = entry.getValue();
			NodeDetails nodeDetails = nodeDetailsMap.get(nodeName);
			// The first heartbeat that names a node creates its entry before the log is applied.
			if (nodeDetails == null) {
				nodeDetails = new NodeDetails(nodeName);
				nodeDetailsMap.put(nodeName, nodeDetails);
			}
			nodeDetails.resolve(nodeLog);
		}
	}

	public List<ErrorEvent> getExecutorErrorHistory() {
		return Collections.unmodifiableList(executorErrorHistory);
	}

	public long getExecutorErrNum() {
		return executorErrNum;
	}

	public long getHeartbeatTimestamp() {
		return heartbeatTimestamp;
	}

	public String getInnerIP() {
		return innerIP;
	}

	public String getOuterIP() {
		return outerIP;
	}

	public String getOsName() {
		return osName;
	}

	public String getExecutorUID() {
		return executorUID;
	}

	/**
	 * Read-only view over the live map whose values are the stored NodeDetails themselves, unlike
	 * getNodeDetails, which hands out a copy.
	 */
	public Map<String, NodeDetails> getNodeDetailsMap() {
		return Collections.unmodifiableMap(nodeDetailsMap);
	}

	public NodeDetails getNodeDetails(String nodeName) {
		final NodeDetails details = nodeDetailsMap.get(nodeName);
		return details != null ? new NodeDetails(details) : null;
	}

	public void removeNodeDetails(String nodeName) {
		nodeDetailsMap.remove(nodeName);
	}

	/* Update error history and error counter */
	public void addExecutorError(ErrorEvent err) {
		/* err capacity exceed limit, delete the first one (oldest) */
		if (executorErrorHistory.size() == ERR_HISTORY_CAPACITY) {
			// Example: with 100 errors held, a new one drops the oldest (count 99) and is then
			// appended (count back to 100).
			executorErrorHistory.removeFirst();
			--executorErrNum;
		}
		executorErrorHistory.addLast(err);
		++executorErrNum;
	}

	/* accumulation */
	private long calculateErrNum() {
		long result = 0;
		for (Map.Entry<String, NodeDetails> entry : nodeDetailsMap.entrySet()) {
			result += entry.getValue().getNodeErrNum();
		}
		return result;
	}

	public ExecutorSummary summarize() {
		// Error total is executor errors plus each node's retained errors; e.g. 3 executor errors
		// and two nodes holding 5 and 100 give 108, with nodeNum 2.
		return new ExecutorSummary(executorUID, innerIP, outerIP, executorErrNum + calculateErrNum(), nodeDetailsMap.size(), osName);
	}

}
