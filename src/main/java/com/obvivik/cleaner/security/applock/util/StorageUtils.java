/*
 * Finds external storage, getting the volume list by reflection through StorageVolumeHelper and
 * keeping only removable volumes. From them it sums the total size or collects the paths that
 * exist as directories. At API level GINGERBREAD_MR1 and below it uses the primary external
 * storage directory instead. Failures turn into "", false, 0 or an empty list rather than
 * exceptions.
 */
package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.obvivik.cleaner.security.applock.log.Logger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils
{

	/**
	 * 获取存储卡的路径
	 *
	 * @param storageVolume
	 *            你的StorageVolume对象
	 */
	public static String getStorageVolumePath(Object storageVolume)
	{
		String path = "";
		try
		{
			Class<?> storageVolumeClazz = storageVolume.getClass();
			Method getPath = storageVolumeClazz.getMethod("getPath");
			path = (String) getPath.invoke(storageVolume);
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * 判断存储卡是否可移除
	 */
	public static boolean getStorageVolumeRemovable(Object storageVolume)
	{
		// Stays false on any failure, including a null result from isRemovable, whose unboxing
		// would throw.
		boolean removable = false;
		try
		{
			Class<?> storageVolumeClazz = storageVolume.getClass();
			Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
			removable = (Boolean) isRemovable.invoke(storageVolume);
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return removable;
	}

	private static long getPathTotalSize(String path)
	{
		// The int block values are widened to long before multiplying. For example, 4096 *
		// 3,000,000 = 12,288,000,000, which exceeds the int range. Any StatFs failure returns 0.
		long totalSize = 0;
		try
		{
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			totalSize = blockSize * totalBlocks;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return totalSize;
	}

	public static long getExternalStorageTotalSize(Context context)
	{
		long totalSize = 0;
		try
		{
			// The inner catch logs Exceptions, and the outer catch silently absorbs other
			// Throwables. Either way the size accumulated so far is returned.
			try
			{
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					StorageVolumeHelper host = new StorageVolumeHelper(context);
					Object[] storageVolumes = host.getVolumeList();
					if (storageVolumes != null)
					{
						// Only removable volumes are summed. The old-API branch takes the primary
						// directory regardless of removability.
						for (Object sv : storageVolumes)
						{
							boolean isRemoveable = getStorageVolumeRemovable(sv);
							if (isRemoveable)
							{
								String path = getStorageVolumePath(sv);
								totalSize = totalSize + getPathTotalSize(path);
							}
						}
					}
				} else
				{
					String extPackpath = Environment.getExternalStorageDirectory().getPath();
					totalSize = getPathTotalSize(extPackpath);
				}
			} catch (Exception e)
			{
				Logger.error(e);
			}
		} catch (Throwable e)
		{
		}
		return totalSize;
	}

	public static List<String> getExternalStoragePaths(Context context)
	{
		List<String> paths = new ArrayList<String>();
		try
		{
			try
			{
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					StorageVolumeHelper host = new StorageVolumeHelper(context);
					Object[] storageVolumes = host.getVolumeList();
					if (storageVolumes != null)
					{
						for (Object sv : storageVolumes)
						{
							boolean isRemoveable = getStorageVolumeRemovable(sv);
							if (isRemoveable)
							{
								String path = getStorageVolumePath(sv);
								File file = new File(path);
								// A path is kept only if it currently exists as a directory.
								if (file.exists() && file.isDirectory())
								{
									paths.add(path);
								}
							}
						}
					}
				} else
				{
					File path = Environment.getExternalStorageDirectory();
					if (path.exists() && path.isDirectory())
					{
						paths.add(path.getAbsolutePath());
					}
				}
			} catch (Exception e)
			{
				Logger.error(e);
			}
		} catch (Throwable e)
		{
		}
		return paths;
	}
}
