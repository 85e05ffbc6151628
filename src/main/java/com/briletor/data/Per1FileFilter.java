/*
 * Accepts any entry, file or directory, whose name ends with ".per1", case-sensitively; the stored
 * storage is never consulted.
 */
package com.briletor.data;

import java.io.File;
import java.io.FileFilter;

public class Per1FileFilter implements FileFilter
{
    final AppStorage storage;
    
    public Per1FileFilter(AppStorage appStorage)
    {
        storage = appStorage;
    }
    
    @Override
    public boolean accept(File file)
    {
        return file.getName().endsWith(".per1");
    }
}
