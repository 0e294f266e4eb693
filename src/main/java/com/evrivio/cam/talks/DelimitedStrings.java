/*
 * Looks up fields in delimited tables held in string resources. The constructor's text is a header
 * of labels, split by delimiter as a regex. Each resource given to setResourceIds holds
 * newline-separated lines whose fields follow the header's order. A Cell pairs a resource index
 * (row) with a line index (column). getCellPart, findCells, filterCells and matchAll read lines
 * through loadEntries, which caches one resource in values, so setResourceIds must be called
 * before any of them.
 */
package com.evrivio.cam.talks;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DelimitedStrings {

	private Context context;
	private int count = 0;
	private int currentIndex = -1;
	private String delimiter;
	private String text;
	private int[] resourceIds;

	public String[] values;
	
	public class Cell {
		int row;
		int column;
		
		Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}

	/**
	 * count is taken once from the header, and getPart uses it to spot the last field, so each
	 * line needs as many fields as the header.
	 */
	DelimitedStrings(Context context, String delimiter, String text) {
		this.delimiter = delimiter;
		this.text = text;
		
		count = countParts();
		
		this.context = context;
	}

	/**
	 * Returns the position of the nth occurrence, or -1 when there are fewer occurrences or nth is
	 * below 1; for "a;b;c" and nth 2 it finds 1, then 3, and returns 3. This search is literal
	 * while split takes a regex, so the two agree only for delimiters free of regex
	 * metacharacters.
	 */
	private int indexOfNth(String input, String value, int nth) {
		int offset = 0;
		int ret = 0;
		int found = 0;
		while ((ret > -1) && (found < nth)) {
			ret = input.indexOf(value, offset);
			if ((ret > -1) && (found <= nth)) {
				offset = ret + 1;
				found++;
			}
		}
		if ((found == nth) && (nth > 0)) {
			ret = offset - 1;
		} else {
			ret = -1;
		}
		return ret;
	}

	public int countParts() {
		String [] strings = text.trim().split(delimiter);
		return strings.length;
	}

	public int indexOf(String text) {
		int index = 0;
		String[] strings = this.text.trim().split(delimiter);
		for (String string : strings) {
			if (string.equals(text)) {
				return index;
			}
			else index++;
		}
		return -1;
	}
	
	/**
	 * nextInt throws on an empty list; the search methods below return null instead of empty
	 * lists.
	 */
	public Cell pickRandom(List<Cell> cells) {
		int index = new Random().nextInt(cells.size());
		return cells.get(index);
	}

	/**
	 * With "red ; 3 ; big" and count 3, index 1 runs from after the first delimiter to the second
	 * and gives "3"; index 2 reaches the end of the line.
	 */
	public String getPart(int index, String text) {
		String part;
		if (index == 0) {
			part = new String(text.substring(0,
					indexOfNth(text, delimiter, 1)).trim());
		} else if (index >= count - 1) {
			part = new String(text.substring(
					indexOfNth(text, delimiter, index) + 1, text.length())
					.trim());
		} else {
			part = new String(text.substring(
					indexOfNth(text, delimiter, index) + 1,
					indexOfNth(text, delimiter, index + 1)).trim());
		}
		return part;
	}
	
	public String getCellPart(String label, Cell cell) {
		loadEntries(cell.row);
		int index = indexOf(label);
		String text = values[cell.column];
		String part = getPart(index, text);
		return part;
	}
	
	public List<Cell> findCells(String label, String text) {
		List<Cell> cells = null;
		int index = indexOf(label);
		if (index > -1) {
			cells = new ArrayList<Cell>();
			for (int i = 0; i < resourceIds.length; i++) {
				loadEntries(i);
				int column = 0;
				for (String value : values) {
					String part = getPart(index, value);
					
					if (part.equals(text)) {
						cells.add(new Cell(i, column));
					} 
					column++;
				}
			}
			if (cells.size() == 0) {
				cells = null;
			}
		}
		return cells;
	}

	public List<Cell> filterCells(String label, String text, List<Cell> cells) {
		List<Cell> filteredCells = null;
		int index = indexOf(label);
		if (index > -1) {
			filteredCells = new ArrayList<Cell>();
			for (Cell cell : cells) {
				loadEntries(cell.row);
				int column = cell.column;
				String value = values[column];
				String part = getPart(index, value);
				if (part.equals(text)) {
					filteredCells.add(cell);
				}
			}
			if (filteredCells.size() == 0) {
				filteredCells = null;
			}
		}
		return filteredCells;
	}
	
	public void loadEntries(int row) {
		if (row != currentIndex) {
			currentIndex = row;
			
			String text = this.context.getString(resourceIds[row]).trim();
            values = text.split("\n");
		}
	}

	public void setResourceIds(int ... resourceIds) {
		currentIndex = -1;
		this.resourceIds = resourceIds;
	}

	/**
	 * Keys and values must split into equally many parts. The first pair finds cells and each
	 * later pair narrows them, stopping once none remain, so "color;size" with "red;big" keeps
	 * only cells whose fields are red and big.
	 */
	public List<Cell> matchAll(String matchKeyArray, String matchValueArray) {
		List<Cell> matchedCells = null;
		String[] keys = splitTrimmed(matchKeyArray);
		String[] values = splitTrimmed(matchValueArray);
		if ((keys.length == values.length) && (keys.length != 0)) {
			matchedCells = new ArrayList<Cell>();
			if (keys.length > 0) {
				matchedCells = findCells(keys[0], values[0]);
				if ((matchedCells != null) && (keys.length > 1)) {
					int i = 1;
					while (i < keys.length) {
						matchedCells = filterCells(keys[i], values[i], matchedCells);
						if (matchedCells == null) {
							break;
						}
						i++;
					}
				}
			}
			
			if ( (matchedCells != null) && (matchedCells.size() == 0)) {
				matchedCells = null;
			}
		}
		return matchedCells;
	}

	public String[] splitTrimmed(String text) {
		String[] parts = text.trim().split(delimiter);
		for (int index = 0; index < parts.length; index++) {
			parts[index] = parts[index].trim();
		}
		return parts;
	}
	

}
