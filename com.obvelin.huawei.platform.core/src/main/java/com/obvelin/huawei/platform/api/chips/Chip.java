package com.obvelin.huawei.platform.api.chips;

import java.util.ArrayList;

/**
 * One chip: its id, its name and the build.ids of the tools that suit it.
 */
public class Chip {
	private String id;
	private String name;
	private ArrayList<String> suitableToolIDs= new ArrayList<String>();

	public Chip(String id, String name) {
		this.id= id;
		this.name= name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<String> getSuitableToolIDs() {
		return suitableToolIDs;
	}

	/** Adds the build.id once; returns whether it was added. */
	public boolean addSuitableToolID(String buildId) {
		if (buildId == null || buildId.length() == 0 || suitableToolIDs.contains(buildId)) {
			return false;
		}
		return suitableToolIDs.add(buildId);
	}
}
