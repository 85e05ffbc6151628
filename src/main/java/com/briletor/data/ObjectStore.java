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
    	ObjectInputStream ois = new ObjectInputStream(fis);
    	try
    	{
    		return ois.readObject();
    	}
    	finally
    	{
    		try
    		{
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
    	FileOutputStream fos = new FileOutputStream(filePath);
    	ObjectOutputStream oos = new ObjectOutputStream(fos);
    	try
    	{
    		oos.writeObject(obj);
    		oos.flush();
    	}
    	finally
    	{
    		try
    		{
    			oos.close();
    		}
    		finally
    		{
    			fos.close();
    		}
    	}
    }
}
