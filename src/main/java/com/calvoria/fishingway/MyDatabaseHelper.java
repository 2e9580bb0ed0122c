package com.calvoria.fishingway;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs stage.csmdb, beep06.wav and ad images into the app's databases folder. They come from
 * assets when missing, or from a downloaded copy when one is present.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper
{
	// 创建dict表的SQL语句
	final String CREATE_TABLE_SQL = "create table dict(_id integer primary key autoincrement, word, detail)";
	// 定义数据库的版本
	private static final int DB_VERSION = 1;

	/**
	 * This stays empty until the first instance is constructed, and the checks and copies below
	 * build their paths from it.
	 */
	public static String DB_PATH = "";
	public static String DB_DOWN_PATH = Environment.getExternalStorageDirectory().getPath() + "/download/";
	public static String DB_NAME = "stage.csmdb";

	private static String ASSETS_NAME = "stage.csmdb";
	private final Context myContext;
	private SQLiteDatabase myDataBase = null;

	public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		myContext = context;
		// Static and shared, so the most recent construction decides the value.
		DB_PATH = myContext.getFilesDir().getParent() + "/databases/"; // /data/data/<app_packagename>databases/
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public MyDatabaseHelper(Context context, String name, int version)
	{
		this (context, name, null, version);
	}

	public MyDatabaseHelper(Context context, String name) {
		this(context, name, DB_VERSION);
	}

	public MyDatabaseHelper(Context myContext) {
		// DB_PATH+DB_NAME is evaluated before the chained constructor assigns DB_PATH. On the
		// first instance the name is therefore only DB_NAME.
		this(myContext, DB_PATH+DB_NAME);
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void createDataBase() throws IOException {
		// 创建数据库 DB_PATH文件夹 /data/data/<app_packagename>databases/ 如果不存在。

		if (checkDataBase()) {
			// 数据库已经存在,覆盖写入
			copyDataBase(1);
		} else {
			// 数据库不存在
			try {
				// A failure while copying from assets is rethrown as an Error. The replace path
				// through copyDataBase(1) still throws IOException.
				File targetdir = new File(DB_PATH);
				if (!targetdir.exists()) {
					targetdir.mkdirs();
				}
				copyDataBase(0);
			} catch (IOException e) {
				throw new Error("Create DB error!");
			}
		}

		// 查看声音文件(及广告图片)是否存在
		if (checkBuzzerFile()) {
			// 声音文件已经存在
			copyNeedFiles(1);
		} else {
			// 声音文件不存在
			try {
				// The beep file check also decides the ad images. Mode 0 copies both from assets,
				// and mode 1 only looks for downloaded ads.
				File targetdir = new File(DB_PATH);
				if (!targetdir.exists()) {
					targetdir.mkdirs();
				}
				copyNeedFiles(0);
			} catch (IOException e) {
				throw new Error("Create DB error!");
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		File dbFile = new File(DB_PATH + DB_NAME);
		// A zero-length file counts as missing, so an empty file left by a failed copy is copied
		// again from assets.
		return dbFile.exists() && (dbFile.length()!=0);
	}
	private boolean checkBuzzerFile()
	{
		File bzFile = new File(DB_PATH+"beep06.wav");
		return bzFile.exists() && (bzFile.length()!=0);
	}

	/**
	 * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
	 * This is done by transferring byte stream.
	 * @param mode: 0 to DB from assets, 1 to DB from downloads
	 * */
	private void copyDataBase(int mode) throws IOException {
		// Mode 0 copies from assets. Mode 1 replaces the current file only when both the download
		// and the current file are non-empty, and otherwise does nothing.
		if (0 == mode) {
			//Open your local db as the input stream
			InputStream myInput = myContext.getAssets().open(ASSETS_NAME);
			// Path to the just created empty db
			String outFileName = DB_PATH + DB_NAME;
			//Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);
			//transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			boolean bFirstTime = true;
			while ((length = myInput.read(buffer)) > 0) {
				// The first 15 bytes of the first chunk are overwritten with the header below,
				// whatever the source holds there. Only bytes within the read length reach the
				// file.
				if (bFirstTime) {
					// SQLite format 3
					buffer[0] = 83;
					buffer[1] = 81;
					buffer[2] = 76;
					buffer[3] = 105;
					buffer[4] = 116;
					buffer[5] = 101;
					buffer[6] = 32;
					buffer[7] = 102;
					buffer[8] = 111;
					buffer[9] = 114;
					buffer[10] = 109;
					buffer[11] = 97;
					buffer[12] = 116;
					buffer[13] = 32;
					buffer[14] = 51;
					bFirstTime = false;
				}
				myOutput.write(buffer, 0, length);
			}
			//Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} else if (1 == mode) {
			// Path of the just downloaded db
			String inFileName = DB_DOWN_PATH + DB_NAME + ".down";
			// Path to the just created empty db
			String outFileName = DB_PATH + DB_NAME;

			File imFile = new File(inFileName);
			boolean isDownOk = imFile.exists() && (imFile.length()>0);
			File outFile = new File(outFileName);

			// After a full copy the download file is deleted, so each download is applied once.
			if (isDownOk && outFile.exists() && (outFile.length()>0)) {
				// 删除目标文件
				outFile.delete();
				//Open the just downloaded DB as the input stream
				InputStream myInput = new FileInputStream(inFileName);
				//Open the empty db as the output stream
				OutputStream myOutput = new FileOutputStream(outFileName);
				//transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				boolean bFirstTime = true;
				while ((length = myInput.read(buffer)) > 0) {
					if (bFirstTime) {
						// SQLite format 3
						buffer[0] = 83;
						buffer[1] = 81;
						buffer[2] = 76;
						buffer[3] = 105;
						buffer[4] = 116;
						buffer[5] = 101;
						buffer[6] = 32;
						buffer[7] = 102;
						buffer[8] = 111;
						buffer[9] = 114;
						buffer[10] = 109;
						buffer[11] = 97;
						buffer[12] = 116;
						buffer[13] = 32;
						buffer[14] = 51;
						bFirstTime = false;
					}
					myOutput.write(buffer, 0, length);
				}
				// 删除已经复制完成的下载文件
				imFile.delete();
				//Close the streams
				myOutput.flush();
				myOutput.close();
				myInput.close();
			}
		}
	}

	/**
	 * 将声音文件(及广告图片)复制到工作目录
	 * @param mode: 0 to DB from assets, 1 to DB from downloads
	 * @throws IOException
	 */
	private void copyNeedFiles(int mode) throws IOException {
		String outFileName = "";
		InputStream myInput = null;
		OutputStream myOutput = null;

		// 复制报警声文件
		if (0 == mode) {
			myInput = myContext.getAssets().open("beep06.wav");
			outFileName = DB_PATH + "beep06.wav";
			myOutput = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			myOutput.close();
			myInput.close();
		}

		// Path to the wan(广告图片) Pictures
		String sPath;
		/*
		 * 判断 是否获取权限
		 */
		boolean bFlag = Common.checkPermissionAllGranted(myContext, new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
		});
		// In mode 0 the assets ad folder is copied without checking bFlag. Permission is checked
		// only for the Downloads route.
		if (0 == mode) {
			Common.copyAssetsFiles(myContext, "ad", Common.AD_PATH);
		} else {
			sPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/ad/";
			// Downloaded ads are moved: copied into AD_PATH, then the source folder is deleted.
			if (bFlag && Common.checkFileExists(sPath)) {
				// 复制全部广告文件到AD_PATH
				Common.copyFolder(sPath, Common.AD_PATH);
				// 删除专用广告文件夹
				Common.deletePath(sPath);
			}
		}
	}

	@Override
	public synchronized void close() {
		if(myDataBase != null)
			myDataBase.close();
		super.close();
	}
}
