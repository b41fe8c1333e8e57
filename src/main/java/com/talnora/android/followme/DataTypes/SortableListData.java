/*
 * Orders list items and picks their section headers from a shared sort key. compareTo and
 * getSection both go through sortKey, so an item's position and its section header follow the same
 * text.
 */
package com.talnora.android.followme.DataTypes;

import java.text.Normalizer;

import android.content.Context;

/**
 * Base of the items that the searchable lists sort and cut into sections. Items order by
 * sortText, case-insensitively, falling back to name where an item has no sortText; equal keys
 * order by name.
 */
public class SortableListData implements Comparable<SortableListData> {
	public String sortText;
	public String name;

	public SortableListData(Context ctx) {
	}

	private String sortKey() {
		// A sortText of only blanks counts as missing; otherwise it is used trimmed, so "  Acme"
		// sorts as "Acme".
		return (sortText != null && sortText.trim().length() > 0) ? sortText.trim() : name;
	}

	private static int compareText(String a, String b) {
		// Null keys sort after every non-null key, and two nulls are equal.
		if (a == null) return b == null ? 0 : 1;
		if (b == null) return -1;
		return strip(a).compareToIgnoreCase(strip(b));
	}

	/** Accents removed, so the sort matches the lists' sections by initial. */
	private static String strip(String s) {
		// NFD splits a letter such as "é" into "e" plus a combining mark, and the mark is removed,
		// so "École" compares as "Ecole".
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
	}

	@Override
	public int compareTo(SortableListData another) {
		int result = compareText(sortKey(), another.sortKey());
		// On equal sort keys, name decides, so items sharing a sortText still come out in a fixed
		// order.
		return result != 0 ? result : compareText(name, another.name);
	}

	/**
	 * The section header the item belongs under, by the rule ExhibitorsListFragment uses: the
	 * upper-case first character of its sort key, with digits and the symbols !@#$%^&*-+= (and
	 * a missing key) under "#". "3M" gives "#" and "acme" gives "A".
	 */
	public String getSection() {
		String key = sortKey();
		if (key == null || key.length() == 0)
			return "#";
		String s = key.toUpperCase().substring(0, 1);
		return s.matches("[0-9!@#$%^&*\\-+=]") ? "#" : s;
	}
}
