package com.obvelin.huawei.platform.core.log;

/**
 * One entry of the operation log: the tool it concerns, when it was written and what was done.
 */
public class HiLog {
	private String toolName;
	private String date;
	private String message;

	HiLog(String toolName, String date, String message) {
		this.toolName = toolName;
		this.date = date;
		this.message = message;
	}

	public String getToolName() {
		return toolName;
	}

	public String getDate() {
		return date;
	}

	public String getMessage() {
		return message;
	}
}
