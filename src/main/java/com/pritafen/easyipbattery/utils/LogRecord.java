/*
 * Mirrors the device's logcat output, line by line, into a text file under
 * /sdcard/Pritafen_LogRecord on a background thread. startRecordLog first runs initialRecordLog,
 * which picks the target file and raises isRecordLog, then starts the thread. stopRecordLog lowers
 * the flag and destroys the logcat process so the blocking read ends. If a file whose name
 * contains today's date already exists it is appended to; otherwise a new timestamped name is
 * made.
 */
package com.pritafen.easyipbattery.utils;

import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Copies logcat output into a text file under /sdcard/Pritafen_LogRecord. All state is static, so
 * only one recording exists per process.
 */
public class LogRecord {

	static final String TAG = LogRecord.class.getSimpleName();

	/**
	 * Last logcat line written; overwritten on every line.
	 */
	static String record_content = "";
	static String folder_name = "Pritafen_LogRecord";

	static File record_dir;
	static Thread t_record;
	static Process record_log_p;
	/**
	 * Opened lazily by SaveLog in append mode, then closed and cleared by the recording thread
	 * when it exits, so a later recording reopens it.
	 */
	static FileOutputStream record_fos;

	static String file_name = "";
	/**
	 * Set as a side effect of checkTodayExistData to the first matching file name;
	 * initialRecordLog reads it right after that call.
	 */
	static String pre_file_name = "";
	static boolean isRecordLog = false;

	static boolean enableLog = true;

	// 紀錄手機log檔
	private static Runnable recordLogRunnable = new Runnable() {

		@Override
		public void run() {
			InputStream is = null;
			BufferedReader br = null;
			try {
				// The outer loop restarts logcat whenever its output ends while recording is still
				// wanted; stopRecordLog clears the flag and destroys the process, which ends
				// readLine and lets the loop exit.
				while (isRecordLog) {
					Trace("------Start Query------");
					record_log_p = Runtime.getRuntime().exec("logcat -v time ");
					is = record_log_p.getInputStream();
					br = new BufferedReader(new InputStreamReader(is));
					String strLogString;
					while ((strLogString = br.readLine()) != null) {
						// Each line is written followed by a CRLF pair, so the file uses Windows
						// line endings.
						SaveLog(strLogString.getBytes(),
								strLogString.getBytes().length);
						SaveLog("\r\n".getBytes(), "\r\n".getBytes().length);
						record_content = strLogString;
					}
					Trace("------------------------");
				}
			} catch (IOException e) {
				Trace("write log IO exception");
			} finally {
				try {
					if (record_log_p != null)
						record_log_p.destroy();
					if (is != null)
						is.close();
					if (br != null)
						br.close();
					// Nulled after closing so the next SaveLog opens a fresh append stream.
					if (record_fos != null) {
						record_fos.close();
						record_fos = null;
					}
				} catch (IOException e) {
					Trace("closed log IO exception");
				}
			}
		}
	};

	/**
	 * 初始化Log檔案紀錄
	 */
	public static void initialRecordLog() {
		record_fos = null;
		file_name = "";
		file_name = "/sdcard/" + folder_name + "/";
		record_dir = new File(file_name);
		if (!record_dir.exists()) {
			// mkdir creates only the last folder level; on failure the method returns before
			// isRecordLog is set.
			if (!record_dir.mkdir()) {
				record_dir = null;
				Trace("Create " + file_name + "Folder fail");
				return;
			}
		}

		// 現在Time
		Time time = new Time();
		time.setToNow();
		// Time.month is zero-based, hence the +1; the key ends with a dot so it matches the date
		// part of names built below, which have the form year-month-day.hour.minute.second.txt.
		boolean isExist = checkTodayExistData(record_dir, time.year + "-"
				+ (time.month + 1) + "-" + time.monthDay + ".");
		if (isExist) {
			// Reuses today's existing file, so later lines are appended to it.
			file_name = file_name + pre_file_name;
			record_dir = new File(file_name);
		} else {
			// 創建檔案，以當前時間當作檔名
			String file_extend = ".txt";
			file_name = file_name + "/" + time.year + "-" + (time.month + 1)
					+ "-" + time.monthDay + "." + time.hour + "." + time.minute
					+ "." + time.second + file_extend;
			record_dir = new File(file_name);
		}
		Trace("finish initial file_name = " + file_name);
		isRecordLog = true;
	} // end initialRecordLog

	public static void Trace(String msg) {
		if (enableLog) {
			Log.e(TAG, msg);
		}
	}

	public static boolean isRecordLogReady() {
		return isRecordLog;
	}

	private static void SaveLog(byte[] buf, int len) {
		try {
			if (record_fos == null) {
				// If the file cannot be opened the stream stays null and this chunk is dropped;
				// the open is retried on the next call.
				record_fos = new FileOutputStream(record_dir, true);
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			if (record_fos != null) {
				record_fos.write(buf);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void startRecordLog() {
		initialRecordLog();
		t_record = new Thread(recordLogRunnable);
		if (t_record != null)
			t_record.start();
	}

	public static void stopRecordLog() {
		if (t_record != null) {
			t_record.interrupt();
		}
		// Clearing the flag alone is not enough while the thread is blocked in readLine, and
		// interrupt does not unblock stream reads; destroying the process closes the stream so the
		// thread can see the flag.
		isRecordLog = false;
		if (record_log_p != null)
			record_log_p.destroy();
	}

	public static boolean checkTodayExistData(File save_dir, final String date) {
		boolean isExist = false;
		FilenameFilter filenameFilter = new FilenameFilter() {

			// if file has today data, return true, else return false
			@Override
			public boolean accept(File dir, String filename) {
				return filename.contains(date);
			}
		};
		if (save_dir.exists()) {
			String[] fileList = save_dir.list(filenameFilter);
			// Only the first match is used, and File.list returns names in no guaranteed order.
			if (fileList.length == 0) {
				isExist = false;
			} else {
				isExist = true;
				pre_file_name = fileList[0];
			}
		} else {
			isExist = false;
		}
		return isExist;
	}

} // end class LogRecod
