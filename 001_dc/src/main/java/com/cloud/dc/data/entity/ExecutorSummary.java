/*
 * Read-only snapshot of one executor, built by ExecutorDetails.summarize through the
 * package-private constructor. Every field is fixed except state, which starts RUNNING and can
 * only change to FAILED through failed().
 */
package com.cloud.dc.data.entity;

import java.io.Serializable;

public final class ExecutorSummary implements Serializable {

	private final String executorUID;

	private final String innerIP;

	private final String outerIP;

	/**
	 * Sum of retained executor-level and node-level errors, so older errors that fell out of the
	 * capped histories are not counted.
	 */
	private final long errNum;

	private State state;

	private final int nodeNum;

	private final String osName;

	ExecutorSummary(String executorUID, String innerIP, String outerIP, long errNum, int nodeNum, String osName) {
		this.executorUID = executorUID;
		this.innerIP = innerIP;
		this.outerIP = outerIP;
		this.errNum = errNum;
		this.nodeNum = nodeNum;
		this.osName = osName;
		this.state = ExecutorSummary.State.RUNNING;
	}

	/* copy constructor */
	public ExecutorSummary(ExecutorSummary sample) {
		this.executorUID = sample.executorUID;
		this.innerIP = sample.innerIP;
		this.outerIP = sample.outerIP;
		this.errNum = sample.errNum;
		// The copy keeps the sample's state, so a summary already marked failed stays FAILED.
		this.state = sample.state;
		this.nodeNum = sample.nodeNum;
		this.osName = sample.osName;
	}

	public int getNodeNum() {
		return nodeNum;
	}

	public long getErrNum() {
		return errNum;
	}

	public String getExecutorUID() {
		return executorUID;
	}

	public String getInnerIP() {
		return innerIP;
	}

	public String getOuterIP() {
		return outerIP;
	}

	public State getState() {
		return state;
	}

	public String getOsName() {
		return osName;
	}

	public void failed() {
		state = State.FAILED;
	}

	private enum State {
		RUNNING, FAILED
	}

}
