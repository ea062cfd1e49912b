/*
 * Saves and loads a pair of registration credentials, a uid and a password, in a file under the
 * app's private files directory. getC2CRegisterDataFile picks the file path, and the same File is
 * then passed to saveC2CRegisterData or readC2CRegisterData. On disk the file is a Java object
 * stream holding two UTF strings, each the Base64 form of one value. Each I/O failure is turned
 * into an AppStorageException carrying one of three error codes, and the constructor logs the
 * message.
 */
package com.pritafen.common;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.pritafen.common.c2c.C2CAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class AppStorage
{
	public static class AppStorageException extends Exception
	{
		private static final long serialVersionUID = -2319745146964163662L;
		public final static int FILE_NOT_FOUND = -1;
		public final static int BAD_SERIAL_DATA = -2;
		public final static int IO_EXCEPTION = -3;
		/**
		 * The constructor overwrites this, so MIN_VALUE is never seen through getErrorCode.
		 */
		private int errorCode = Integer.MIN_VALUE;

		public AppStorageException(String detailMessage, int errorCode)
		{
			super(detailMessage);
			this.errorCode = errorCode;
			Log.e(TAG, detailMessage);
		}
		
		public int getErrorCode()
		{
			return errorCode;
		}
	}
	
	private final static String TAG = AppStorage.class.getSimpleName();
	/**
	 * Example: name "cam" and build 3 give "cam_3_RegConfig" inside the fixed subfolder. The
	 * folder is created if needed, but the file itself is not created.
	 */
	public static File getC2CRegisterDataFile(Context context, String name, int build)
	{
		String fileNameToLoad = name + "_" + build + "_RegConfig";
		File registerDataFolder = new File(context.getFilesDir() + "/2131165391/");
		if(!registerDataFolder.exists())
		{
			// The result of mkdirs is ignored; if it fails, the error shows up later as
			// FILE_NOT_FOUND or IO_EXCEPTION.
			registerDataFolder.mkdirs();
		}
		
		File file = new File(registerDataFolder, fileNameToLoad);
		return file;
	}
	
	public static C2CAccount readC2CRegisterData(File file) throws AppStorageException
	{
		if(file == null || !file.exists())
			throw new AppStorageException("File is null pointer or not exists", AppStorageException.FILE_NOT_FOUND);
		String uid = null, password = null;
		ObjectInputStream ois = null;
		
		try
		{
			// The ObjectInputStream constructor reads the stream header, so a file not written by
			// saveC2CRegisterData fails here with StreamCorruptedException.
			ois = new ObjectInputStream(new FileInputStream(file));
			// The order must match the save order: uid first, then password. A file cut short
			// gives EOFException, which is reported as IO_EXCEPTION.
			String base64acc = ois.readUTF();
			String base64pwd = ois.readUTF();
			if(base64acc != null)
			{
				// Turns the decoded bytes into a String with the platform default charset, the
				// same charset getBytes used when saving.
				uid = new String(Base64.decode(base64acc.getBytes(), Base64.DEFAULT));
			}
			if(base64pwd != null)
			{
				password = new String(Base64.decode(base64pwd.getBytes(), Base64.DEFAULT));
			}
		}
		catch(StreamCorruptedException e)
		{
			throw new AppStorageException("could not get serial object", AppStorageException.BAD_SERIAL_DATA);
		}
		catch(FileNotFoundException e)
		{
			throw new AppStorageException("File not found", AppStorageException.FILE_NOT_FOUND);
		}
		catch(IOException e)
		{
			throw new AppStorageException("IO exception", AppStorageException.IO_EXCEPTION);
		}
		finally
		{
			// A failure to close is only logged and does not replace the result or the exception
			// already thrown.
			if(ois != null)
			{
				try
				{
					ois.close();
				}
				catch(IOException e)
				{
					Log.w(TAG, "close file fail");
				}
			}
		}
		
		return new C2CAccount(uid, password);
	}
	
	public static void saveC2CRegisterData(File file, C2CAccount acc) throws AppStorageException
	{
		// Only the File is checked here; a null account, uid or password throws
		// NullPointerException before any writing starts.
		if(file == null)
			throw new AppStorageException("File is null pointer", AppStorageException.FILE_NOT_FOUND);
		String uid = acc.getUid();
		String password = acc.getPassword();
		ObjectOutputStream oos = null;
		
		try{
			// FileOutputStream truncates an existing file, so each save replaces the earlier
			// credentials.
			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeUTF(new String(Base64.encode(uid.getBytes(), Base64.DEFAULT)));
			oos.writeUTF(new String(Base64.encode(password.getBytes(), Base64.DEFAULT)));
		}
		catch(FileNotFoundException e)
		{
			throw new AppStorageException("File not found", AppStorageException.FILE_NOT_FOUND);
		}
		catch(IOException e)
		{
			throw new AppStorageException("IO exception", AppStorageException.IO_EXCEPTION);
		}
		finally
		{
			if(oos != null)
			{
				try
				{
					oos.close();
				}
				catch(IOException e)
				{
					Log.w(TAG, "close file fail");
				}
			}
		}
	}
}
