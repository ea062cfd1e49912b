/*
 * Saves a Bitmap as a JPEG in the peer's snapshot directory on a background thread. doInBackground
 * returns 0 on success or a negative code from -1 to -6 on failure. On success, the file is stored
 * in mFile, read back by getFilePath and passed to media scanning.
 */
package com.pritafen.easyipbattery.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.pritafen.common.AppUtils;
import com.pritafen.common.Paths;
import com.pritafen.easyipbattery.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SnapshotTask extends AsyncTask<Void, Void, Integer> {
	
	private static final String TAG = SnapshotTask.class.getSimpleName();
	
	private Context mContext;
	private String mPeerId;
	private Bitmap mBitmap;
	/**
	 * Set only after compression succeeds, so getFilePath throws until then.
	 */
	private File mFile;
	
	/**
	 * 
	 * @param context     上下文
	 * @param peerId      用于获取快照目录。传入null会自动转为长度为0的字符串
	 * @param bm          照片图像
	 * @throws NullPointerException   context为null时抛出异常。若peerId为null，会自动转为长度为0的字符串。若bm为null，会触发快照失败回调
	 */
	public SnapshotTask(Context context, String peerId, Bitmap bm) throws NullPointerException {
		
		// 1. 输入参数检查
		if (context == null) {
			throw new NullPointerException("context is null");
		}
		
		if (peerId == null) {
			peerId = "";
		}
		
		// 2. 初始化
		mContext = context;
		mPeerId = peerId;
		mBitmap = bm;
	}
	
	protected String getFilePath(){
		return mFile.toString();
	}
	
	@Override
	protected Integer doInBackground(Void... args) {
		
		// 3. 检查图像对象
		if (mBitmap == null) {
			Log.w(TAG, "snapshot fail (-1), bitmap is null");
			return -1;
		}
		
		// 4. 获取快照目录
		File dir = Paths.getSnapshotDirectory(mContext, R.string.app_suffix, mPeerId);
		if (dir == null) {
			Log.w(TAG, "snapshot fail (-2), get snapshot directory fail");
			return -2;
		}
		
		File file = null;
		
		// 检查闪存大小
		long space = dir.getFreeSpace();
		// Requires at least 20,000,000 bytes free on the directory's volume.
		if (space < 20 * 1000 * 1000) {
			Log.w(TAG, "snapshot fail (-6), space not enough");
			return -6;
		}
		
		file = new File(dir, Paths.getFormattedName(null, "jpg", System.currentTimeMillis()));
		
		// 5. 保存图片
		boolean ok = true;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// Quality 100 is the highest JPEG quality setting.
			ok = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			if (!ok) {
				// Closes and deletes the partly written file so a failed compress leaves no file
				// behind.
				fos.close();
				file.delete();
				Log.w(TAG, "snapshot fail (-3), bitmap compress fail");
				return -3;
			}
			
			mFile = file;
			fos.close();
			
			AppUtils.mediaScan(mContext, mFile);
		} catch (FileNotFoundException e) {
			Log.w(TAG, "snapshot fail (-4), " + e.getMessage());
			return -4;
		} catch (IOException e) {
			Log.w(TAG, "snapshot fail (-5), " + e.getMessage());
			return -5;
		}
		
		return 0;
	}
	
}
