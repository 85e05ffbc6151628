/*
 * Lays a ListView out as an optional fixed header view, then, for each section, a separator row
 * followed by that section's item rows. rebuildPositions maps each flat list index to a
 * SectionedListPosition; getPosition, getView, getItemViewType and isEnabled all read that table.
 * bindView copies map values named by fromKeys into the child views listed in toViewIds, and an
 * optional ViewBinder can take over any child. After changing the item lists, callers must call
 * notifyDataChanged so the table is rebuilt before observers query the adapter again.
 */
package com.briletor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SectionedListAdapter implements ListAdapter {
	private static String TAG ="SECTIONED_LIST_ADAPTER";
	/**
	 * rebuildPositions reassigns these view type numbers. With a header, the header is 0 and
	 * separators are 1; without one, the header type is -1 and separators are 0.
	 */
	public int TYPE_HEADER = 0;
	public int TYPE_SEPARATOR = 1;

	private CharSequence[] sections;
	private LayoutInflater inflater;
	/**
	 * Each list holds one section's rows, one map per row. There must be a list for every section
	 * index from 0 to sections.length - 1, or rebuildPositions fails.
	 */
	private Map<Integer, List<? extends Map<String, ?>>> items;
	private Map<Integer, SectionedListPosition> positions = new HashMap<Integer,SectionedListPosition>();
	/**
	 * layouts and layoutIds point to the same map, which gives each section number its item row
	 * layout resource.
	 */
	private Map<Integer,Integer> layouts;
	private Map<Integer, Integer> layoutIds;
	/**
	 * Per section, fromKeys[i] names the map key whose value goes into the view whose id is
	 * toViewIds[i]. The from array must be at least as long as the id array.
	 */
	private Map<Integer,String[]> fromKeys;
	private Map<Integer, int[]> toViewIds;
	private View header;
	private ViewBinder viewBinder;
	/**
	 * Caches, for each inflated item row, its child views in toViewIds order, so findViewById runs
	 * once per row. Weak keys let discarded rows be collected.
	 */
	@SuppressLint("UseSparseArrays")
	private final WeakHashMap<View,View[]> viewHolders = new WeakHashMap<View,View[]>();
	/**
	 * Holds the item index last bound to each checkable child, so a click handler can find the row
	 * a checkbox belongs to through getCheckedPosition.
	 */
	private final Map<Checkable,Integer> checkablePositions= new WeakHashMap<Checkable,Integer>();
	private final DataSetObservable observable = new DataSetObservable();

	public SectionedListAdapter(Context context, CharSequence[] sections, Map<Integer,List<? extends Map<String,?>>> items,
			Map<Integer, Integer> layouts, Map<Integer,String[]> fromKeys, Map<Integer,int[]> toViewIds, View header) {
		super();
		this.sections = sections;
		this.items = items;
		this.layouts = layouts;
		this.layoutIds = layouts;
		this.fromKeys = fromKeys;
		this.toViewIds = toViewIds;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.header=header;
		rebuildPositions();
	}

	public View getHeader() {
		return header;
	}

	/**
	 * Example: a header, section A with 2 items and section B with none gives 1 = A separator, 2
	 * and 3 = A items 0 and 1, 4 = B separator. Index 0 is left out for the header. Without a
	 * header, numbering starts at 0.
	 */
	private void rebuildPositions() {
		positions.clear();
		int n = 0;
		if (header != null) {
			TYPE_HEADER = 0;
			TYPE_SEPARATOR = 1;
			n += 1;
		} else {
			TYPE_HEADER = -1;
			TYPE_SEPARATOR = 0;
		}
		for (int i = 0; i < sections.length; i++) {
			SectionedListPosition sectionPosition = new SectionedListPosition(this, i, null);
			positions.put(n, sectionPosition);
			n++;
			int size = items.get(i).size();
			for (int j = 0; j < size; j++) {
				SectionedListPosition itemPosition = new SectionedListPosition(this, i, j);
				positions.put(n, itemPosition);
				n++;
			}
		}
	}

	/**
	 * With a header, index 0 has no table entry and returns null. Any index past the end also
	 * returns null.
	 */
	public SectionedListPosition getPosition(int position) {
		if (position>0) return positions.get(position);
		if (header != null) return null;
		return positions.get(position);
	}

	@Override
	public int getCount() {
		// The table leaves out the header, so it is added back: the example above has 4 entries
		// plus 1, giving 5 rows.
		return this.positions.size() + (this.header != null? 1:0);
	}

	@Override
	public Object getItem(int position) {
		SectionedListPosition p = getPosition(position);
		if (p == null) return null;
		return p.isSection() ? sections[p.getSection()] : items.get(p.getSection()).get(p.getIndex());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		SectionedListPosition p = getPosition(position);
		if (p == null) return TYPE_HEADER;
		if (p.isSection()) return TYPE_SEPARATOR;
		int n = p.getSection();
		if (this.header != null)
			n++;
		return 1 + n;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header row always returns the same view object and ignores convertView.
		SectionedListPosition p = getPosition(position);
		if (p == null) return header;
		int layoutId = layoutIds.get(p.getSection());
		return getItemView(p, convertView, parent, layoutId);
	}

	private View getItemView(SectionedListPosition position, View convertView, ViewGroup parent, int layoutId) {
		View v = convertView;
		// A recycled view is reused unchanged. The list only passes rows of the same view type, so
		// its cached holder matches this section's layout.
		if (v == null) {
			if (!position.isSection()) {
				v = inflater.inflate(layoutId, parent, false);
				int[] ti = toViewIds.get(position.getSection());
				int size = ti.length;
				View[] va = new View[size];
				for (int i = 0; i < size; i++)
					va[i] = v.findViewById(ti[i]);
				viewHolders.put(v, va);
			} else {
				v = inflater.inflate(R.layout.list_separator, parent, false);
			}
		}
		bindView(position, v);
		return v;
	}

	@SuppressWarnings("unchecked")
	private void bindView(SectionedListPosition position, View view) {
		// The separator layout's root is cast straight to TextView, so list_separator must have a
		// TextView root.
		if (position.isSection()) {
			((TextView)view).setText(sections[position.getSection()]);
		} else {
			Map<String,Object> item =(Map<String,Object>)items.get(position.getSection()).get(position.getIndex());
			if (item != null) {
				ViewBinder binder = viewBinder;
				final View[] holder = viewHolders.get(view);
				final String[] from = fromKeys.get(position.getSection());
				final int count = toViewIds.get(position.getSection()).length;
				for (int i = 0; i < count; i++) {
					// A child id missing from the row layout leaves a null slot, which is skipped.
					final View v = holder[i];
					if (v != null) {
						final Object data = item.get(from[i]);
						String text = data == null ? "" : data.toString();
						if (text == null) text = "";
						boolean bound = false;
						// The binder gets the first try; the built-in handling by view class runs
						// only when it returns false.
						if (binder != null) bound = binder.setViewValue(v, data, text);
						if (!bound) {
							// Checkable is tested before TextView, so a CheckBox, which is both,
							// needs a Boolean value rather than text.
							if (v instanceof Checkable) {
								if (data instanceof Boolean) {
									Checkable c = (Checkable)v;
									c.setChecked((Boolean)data);
									checkablePositions.put(c, position.getIndex());
								} else {
									throw new IllegalStateException(v.getClass().getName() + " should be bound to a Boolean, not a " 
											+ (data == null ? null : data.getClass())); 
								}							
							} else if (v instanceof TextView) {
								setTextValue((TextView)v, text);
							} else if (v instanceof ImageView) {
								if (data instanceof Integer) {
									setImageFromResource((ImageView)v, (Integer)data);
								} else {
									setImageFromString((ImageView)v, text);
								}
							} else {
								throw new IllegalStateException(v.getClass().getName() + " is not a "
										+ " view that can be bounds by this SimpleAdapter");
							}
						}
					}
				}
			}
		}
	}

	public void setImageFromResource(ImageView view, int data) {
		view.setImageResource(data);
	}

	/**
	 * A string that parses as an integer is used as a drawable resource id. Any other string is
	 * parsed as an image URI.
	 */
	public void setImageFromString(ImageView view, String data) {
		try {
			view.setImageResource(Integer.parseInt(data));
		} catch (NumberFormatException nfe) {
			view.setImageURI(Uri.parse(data));
		}
	}

	public void setTextValue(TextView view, String text) {
		view.setText(text);
	}

	@Override
	public int getViewTypeCount() {
		// One type for each section's items, one for separators, and one more when a header is
		// present.
		return sections.length + 1 + (this.header != null? 1:0);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * True when only the header and separators remain. Example: two sections, no header and no
	 * items gives a count of 2, which equals 2.
	 */
	@Override
	public boolean isEmpty() {
		return this.getCount()==(sections.length + (this.header != null? 1:0));
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	/**
	 * Rebuilds the table before notifying, so observers that query getCount see the new layout.
	 */
	public void notifyDataChanged() {
		rebuildPositions();
		observable.notifyChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		SectionedListPosition p = getPosition(position);
		// The header counts as enabled and can be clicked; only separator rows are disabled.
		return p == null || !p.isSection();
	}

	/**
	 * Returns null for a checkable that this adapter never bound to a Boolean.
	 */
	public Integer getCheckedPosition(Checkable checkable) {
		return this.checkablePositions.get(checkable);
	}

}
