package com.obvelin.huawei.platform.api.chips;

import java.util.ArrayList;

/**
 * The chip list. Its text form (preference value and imported files alike) is
 * <code>id|name|build.id,build.id;id|name|build.id;...</code>: chips are separated by ';' or line
 * breaks, the fields of a chip by '|'; id and name must not be empty, the build.id list may be.
 */
public class Chips {
	private ArrayList<Chip> chips= new ArrayList<Chip>();

	public ArrayList<Chip> getChips() {
		return chips;
	}

	/** The build.ids of the tools that suit the named chip; empty when the chip is not listed. */
	public ArrayList<String> getSuitableToolIDs(String chipName) {
		Chip chip= getChip(chipName);
		return chip == null ? new ArrayList<String>() : chip.getSuitableToolIDs();
	}

	public Chip getChip(String name) {
		for (Chip chip : chips) {
			if (chip.getName().equals(name)) {
				return chip;
			}
		}
		return null;
	}

	public Chip getChipById(String id) {
		for (Chip chip : chips) {
			if (chip.getId().equals(id)) {
				return chip;
			}
		}
		return null;
	}

	/**
	 * Parses the text form.
	 * @throws IllegalArgumentException for an entry without id or name
	 */
	public static Chips parse(String text) {
		Chips result= new Chips();
		if (text == null) {
			return result;
		}
		for (String entry : text.split("[;\r\n]+")) {
			if (entry.trim().length() == 0) {
				continue;
			}
			String[] fields= entry.split("\\|", -1);
			if (fields.length < 2 || fields.length > 3 || fields[0].trim().length() == 0 || fields[1].trim().length() == 0) {
				throw new IllegalArgumentException("Invalid chip entry: " + entry.trim());
			}
			Chip chip= new Chip(fields[0].trim(), fields[1].trim());
			if (fields.length == 3) {
				for (String buildId : fields[2].split(",")) {
					chip.addSuitableToolID(buildId.trim());
				}
			}
			result.chips.add(chip);
		}
		return result;
	}

	/** The text form, as parse reads it. */
	public String toString() {
		StringBuilder text= new StringBuilder();
		for (Chip chip : chips) {
			if (text.length() > 0) {
				text.append(';');
			}
			text.append(chip.getId()).append('|').append(chip.getName()).append('|');
			text.append(String.join(",", chip.getSuitableToolIDs()));
		}
		return text.toString();
	}
}
