/*
 * Sorts files oldest first by comparing their File.lastModified times, with a three-way test
 * instead of subtracting the long values.
 */
package com.briletor.data;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files oldest first by their last modification time.
 */
public class ModifiedTimeComparator implements Comparator<File>
{
	final AppStorage storage;

	public ModifiedTimeComparator(final AppStorage appStorage)
	{
		storage = appStorage;
	}

	@Override
	public int compare(File file1, File file2)
	{
		long time1 = file1.lastModified();
		long time2 = file2.lastModified();
		return (time1 < time2) ? -1 : ((time1 == time2) ? 0 : 1);
	}
}
