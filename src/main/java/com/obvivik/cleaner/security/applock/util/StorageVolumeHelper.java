/*
 * Wraps StorageManager, looking up its getVolumeList method by reflection once in the constructor.
 * getVolumeList then invokes it and returns the array, or null on any failure.
 */
package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeHelper
{
	private Context context;
	
	private Method volumeListMethod;
	
	private StorageManager storageManager;
	
	public StorageVolumeHelper(Context context)
	{
		this.context = context;
		// A null context leaves storageManager and volumeListMethod null. Later invoke calls then
		// throw, and the catch-all turns that into a null result.
		if(this.context != null)
		{
			storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
			
			try
			{
				// If the lookup fails, volumeListMethod stays null and getVolumeList returns null.
				volumeListMethod = storageManager.getClass().getMethod("getVolumeList");
			} catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public Object[] getVolumeList()
	{
		Object[] list = null;
        try
        {
        	// Cast to Object[] because the element type is used only through reflection.
        	list = (Object[]) volumeListMethod.invoke(storageManager);
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
	}
}
