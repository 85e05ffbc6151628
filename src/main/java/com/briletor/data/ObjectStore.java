/*
 * Reads and writes a single Java-serialized object at a file path. Each method closes the object
 * stream and then the file stream in nested finally blocks, so the file stream is closed even when
 * building or closing the object stream throws.
 */
package com.briletor.data;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectStore
{
    public static Object readFromFile(String filePath) 
    	throws IOException, ClassNotFoundException
    {
    	FileInputStream fis = new FileInputStream(filePath);
    	ObjectInputStream ois = null;
    	try
    	{
    		ois = new ObjectInputStream(fis);
    		// The caller must cast the result; ClassNotFoundException is thrown when the stored
    		// class can't be loaded.
    		return ois.readObject();
    	}
    	finally
    	{
    		try
    		{
    			if (ois != null)
    				ois.close();
    		}
    		finally
    		{
    			fis.close();
    		}
    	}
    }

    public static void writeToFile(Object obj, String filePath) throws IOException
    {
    	// FileOutputStream truncates any existing file at this path before writing.
    	FileOutputStream fos = new FileOutputStream(filePath);
    	ObjectOutputStream oos = null;
    	try
    	{
    		oos = new ObjectOutputStream(fos);
    		oos.writeObject(obj);
    		oos.flush();
    	}
    	finally
    	{
    		try
    		{
    			if (oos != null)
    				oos.close();
    		}
    		finally
    		{
    			fos.close();
    		}
    	}
    }
}
