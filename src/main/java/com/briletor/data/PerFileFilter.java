/*
 * Accepts any entry whose name ends with ".per", case-sensitively, so ".per1" names are not
 * matched; the stored storage is never consulted.
 */
package com.briletor.data;

import java.io.File;
import java.io.FileFilter;

public class PerFileFilter implements FileFilter
{
    final AppStorage storage;
    
    public PerFileFilter(AppStorage appStorage)
    {
        storage = appStorage;
    }
    
    @Override
    public boolean accept(File file)
    {
        return file.getName().endsWith(".per");
    }
}
