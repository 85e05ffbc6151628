/*
 * Names one row of a SectionedListAdapter by section number and, for item rows, the index within
 * that section. A null index marks the section's separator row. Equality and hash combine adapter,
 * index and section, so positions from different adapter instances are unequal.
 */
package com.briletor;

public class SectionedListPosition {
	private Integer section;
	private Integer index;
	final SectionedListAdapter adapter;
	
	public SectionedListPosition(SectionedListAdapter adapter, Integer section, Integer index) {
		super();
		this.adapter=adapter;
		this.section = section;
		this.index = index;
	}

	public boolean isSection() {
		return index == null;
	}

	public Integer getSection() {
		return section;
	}

	public Integer getIndex() {
		return index;
	}

	/**
	 * SectionedListAdapter does not override hashCode, so the adapter part is its identity hash. A
	 * null adapter makes this method throw.
	 */
	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + getAdapter().hashCode();
		result = 31 * result + ((index == null) ? 0 : index.hashCode());
		result = 31 * result + ((section == null) ? 0 : section.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof SectionedListPosition))
			return false;
		final SectionedListPosition other = (SectionedListPosition) obj;
		if (!getAdapter().equals(other.getAdapter()))
			return false;
		if (index == null) {
			if (other.index != null)
				return false;
		} else if (!index.equals(other.index))
			return false;
		if (section == null) {
			if (other.section != null)
				return false;
		} else if (!section.equals(other.section))
			return false;
		return true;
	}

	private SectionedListAdapter getAdapter() {
		return adapter;
	}	
}
