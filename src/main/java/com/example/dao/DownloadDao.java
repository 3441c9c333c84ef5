/*
 * Stores per-thread download progress through a content provider, with one row per (path,
 * threadid) pair holding a downloadlength. Every method builds its URI from the static daourl,
 * which must be set before any call. The row created by save is later rewritten by update, summed
 * by query or queryCount, and removed by delete.
 */
package com.example.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.example.domain.DownloadInfo;

public class DownloadDao {
	/**
	 * Used as both the authority and the path segment of the URI; if it is unset, string
	 * concatenation puts "null" into the URI.
	 */
	public static String daourl;
	private ContentResolver cr;
	public DownloadDao(Context context){
		cr = context.getContentResolver();
	}
	/**
	 * 存入下载进度
	 * @param info
	 * @throws Exception
	 */
	public void save(DownloadInfo info) throws Exception{
		Uri uri = Uri.parse("content://"+daourl+"/"+daourl);
		ContentValues values = new ContentValues();
		values.put("path", info.getPath());
		values.put("threadid", info.getThreadId());
		cr.insert(uri, values);
	}
	/**
	 * 更新进度
	 * @param info
	 */
	public void update(DownloadInfo info){
		Uri uri = Uri.parse("content://"+daourl+"/"+daourl);
		ContentValues values = new ContentValues();
		values.put("downloadlength", info.getDownloadSize());
		values.put("threadid", info.getThreadId());
		// Overwrites downloadlength with the cumulative byte count for this one thread, so the
		// stored value is a running total, not an increment.
		cr.update(uri, values, " path = ? and threadid = ? ", new String[]{info.getPath(),info.getThreadId()});
	}
	/**
	 * 下载完成后删除数据
	 * @param info
	 */
	public void delete(DownloadInfo info){
		Uri uri = Uri.parse("content://"+daourl+"/"+daourl);
		cr.delete(uri, " path = ? and threadid = ? ", new String[]{info.getPath(),info.getThreadId()});
	}
	/**
	 * 下载完成后删除数据
	 * @param path
	 */
	public void delete(String path){
		Uri uri = Uri.parse("content://"+daourl+"/"+daourl);
		cr.delete(uri, " path = ? ", new String[]{path});
	}
	/**
	 * 判断数据是否存在
	 * @param path
	 * @return
	 */
	public boolean isExist(String path){
		Uri uri = Uri.parse("content://"+daourl+"/"+daourl);
		Cursor cursor = cr.query( uri, null, " path = ? ", new String[]{path}, null);
        // True when at least one row matches the path, whichever thread wrote it.
        boolean flag = cursor.moveToNext();
        cursor.close();
		return flag;
	
	}
	/**
	 * 查询指定下载路径的下载位置的进度和
	 * @param path
	 * @return
	 */
	public int queryCount(String path) {
		Uri uri = Uri.parse("content://"+daourl+"/"+daourl);
		Cursor cursor = cr.query(uri, new String[]{"downloadlength"}, " path = ? ", new String[]{path}, null);
		int len=0;
		// Sums downloadlength over all thread rows of the path, giving the bytes already fetched
		// overall; no rows gives 0.
		while(cursor.moveToNext()){
			len += cursor.getInt(0);
		}
		cursor.close();
		return len;
	}
    /**
     * 查询每个位置的进度
     * @param info
     * @return
     */
	public int query(DownloadInfo info) {
		Uri uri = Uri.parse("content://"+daourl+"/"+daourl);
		Cursor cursor = cr.query(uri, new String[]{"downloadlength"}, " path = ? and threadid = ?", new String[]{info.getPath(),info.getThreadId()}, null);
		int len=0;
		while(cursor.moveToNext()){
			len += cursor.getInt(0);
		}
		cursor.close();
		return len;
	}

}
