/*
 * Checks a server for a newer build of this app, decides whether and how to offer it, then
 * downloads and installs the package. getServerVer fetches an XML file at updateurl plus the
 * package name plus urlfilename on a background task; readXML stores its thresholds and messages
 * in fields, and onPostExecute compares them with the installed versionCode. Before offering an
 * update, getInstall looks for an already downloaded package in FILE_PATH and may offer to install
 * it instead. showDownloadDialog inflates the progress views and starts download, whose worker
 * thread reports through mHandler; so the views must exist before any handler message arrives.
 */
package com.example.multi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.dao.DownloadDao;
import com.example.download.DownloadManager;
import com.example.inter.ProgressBarListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateAPK {
	/**
	 * Name of the SharedPreferences file that Savefinishstate and Getfinishstate read and write.
	 */
	public String strPublishID="";
	public String urlfilename="update.xml";
	/**
	 * Base of the update address; the request goes to updateurl + package name + "/" +
	 * urlfilename.
	 */
	public String updateurl="http://www.update-host.example/update/";
	/**
	 * Package download address, filled by readXML from apkpara4 and later used as the key for
	 * downloadDao.delete.
	 */
	public String updataurlapk="";
	public String appinfo="";
	
/**
 * Message codes handled by mHandler; the download thread's listener sends them.
 */
protected final static int ERROR_DOWNLOAD = 0;
private final static int INSTALL_TOKEN = 1;
protected static final int SET_PROGRESS_MAX = 1;
protected static final int UPDATE_PROGRESS = 2;
AlertDialog myDialog;
ProgressBar pb;
private ProgressDialog progressDialog;
TextView tv_title;
TextView tv_info_size;
	    
	    
	    int newVerCode =-1;
	    Context context;	
	    
	    ProgressDialog pd=null;
		/**
		 * Version thresholds and messages that readXML sets and onPostExecute and the update
		 * dialogs read.
		 */
		int minverCode=0;
		int maxverCode=0;
		int updatever=0;
		String msg="";		//重要提示
		String  msgapp="";		//提示更新信息
		
		
/**
 * DownloadManager and DownloadDao are built here, so every instance has them before download or
 * the handler uses them.
 */
public UpdateAPK(Context parentcontext){
	this.context=parentcontext;	
	manager =new DownloadManager(context);
	 downloadDao = new DownloadDao(context);
	
} 

public String getMsg() {
	return msg;
}

public void setMsg(String msg) {
	this.msg = msg;
}

public String getMsgapp() {
	return msgapp;
}
public void setMsgapp(String msgapp) {
	this.msgapp = msgapp;
}

public int getUpdatever() {
	return updatever;
}

public void setUpdatever(int updatever) {
	this.updatever = updatever;
}

/**
 * Returns true as soon as any network reported by getAllNetworkInfo is in the CONNECTED state; it
 * returns false when there is no ConnectivityManager or no networks.
 */
public boolean isNetworkAvailable() {
    Context context = this.context.getApplicationContext();
    // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
    ConnectivityManager connectivity = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivity == null) {
        return false;
    } else {
        // 获取网络连接管理的对象
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        if (info != null && info.length > 0) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
    }
    return false;
}

/**
 * The stream is decoded as GBK, and each start tag named apkpara1 to apkpara6 passes its "value"
 * attribute to a setter. A non-numeric value for apkpara1 to apkpara3 throws NumberFormatException
 * to the caller, leaving later fields at their previous values. The returned list holds no
 * entries; the results travel only through the fields.
 */
public List<String> readXML(InputStream is) throws XmlPullParserException, IOException {  
	        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
	        parser.setInput(is, "gbk");             //设置输入流 并指明编码方式  		   
	         
	        List<String> books = null;  
	        int eventType = parser.getEventType();  
	        while (eventType != XmlPullParser.END_DOCUMENT) {  
	        	
	            switch (eventType) {  
	            case XmlPullParser.START_DOCUMENT:  
	                books = new ArrayList<String>();   
	                break;
	                
	            case XmlPullParser.START_TAG:         	            	
	                if ("apkpara1".equals(parser.getName())) {               	  	
                       setMinverCode(Integer.parseInt(parser.getAttributeValue(null, "value")));                       
	                }  
	                
	                if ("apkpara2".equals(parser.getName())) {
	                	setUpdatever(Integer.parseInt(parser.getAttributeValue(null, "value")));             
	                }
	                if ("apkpara3".equals(parser.getName())) {             
	                	setMaxverCode(Integer.parseInt(parser.getAttributeValue(null, "value")));             
	                }
	                if ("apkpara4".equals(parser.getName())) {             
	                	setUpdataurlapk(parser.getAttributeValue(null, "value"));             
	                }
	                if ("apkpara5".equals(parser.getName())) {             
	                	setMsg(parser.getAttributeValue(null, "value"));             
	                }
	                if ("apkpara6".equals(parser.getName())) {             
	                	setMsgapp(parser.getAttributeValue(null, "value"));             
	                }      
	                break;  
	                
	            case XmlPullParser.END_TAG:  
	                break;
	            }  
	            
				eventType = parser.next();  
	        }  
	        return books;
	    
           }  
	
	
	public String getUpdataurlapk() {
	return updataurlapk;
}

public void setUpdataurlapk(String updataurlapk) {
	this.updataurlapk = updataurlapk;
}

public int getMinverCode() {
	return minverCode;
}
public void setMinverCode(int minverCode) {
	this.minverCode = minverCode;
}
public int getMaxverCode() {
	return maxverCode;
}
public void setMaxverCode(int maxverCode) {
	this.maxverCode = maxverCode;
}
	/**
	 * Returns -1 when the package manager cannot find this package by name.
	 */
	public int getVerCode(){
		int verCode=-1;
		try{
			verCode=context.getPackageManager().getPackageInfo(getAppInfo(this.context), 0).versionCode;
		}catch(PackageManager.NameNotFoundException e) {
			Log.e("版本号获取异", e.getMessage());
		}
		
		return verCode;
		
	}
	private final static String TAG = "Update_log";
	/**
	 * Returns the package name, also cached in appinfo; it is used both for the version lookup and
	 * as a path segment of the update address.
	 */
	private String getAppInfo(Context context){		
		try{		
			String pkName=context.getPackageName();
			appinfo=pkName;
		    return appinfo;
		}catch(Exception e){
		    Log.e(TAG, e.getMessage());				
		}
       return null;

	}
    	
	/**
	 * Returns true at once; the real work finishes asynchronously, and onPostExecute runs on the
	 * main thread once the fetch ends, whether or not it threw.
	 */
	public boolean	getServerVer(){	
		class mAsyncTask extends AsyncTask<String, Integer, String> {

		    @Override
		    protected String doInBackground(String... params) {
		         try{ 
		        	 
		       	 URL targetUrl=new URL(updateurl+getAppInfo(context)+"/"+urlfilename);	         	
				 HttpURLConnection httpConnection = (HttpURLConnection)targetUrl.openConnection();				  				 
				 httpConnection.setDoInput(true);
				 httpConnection.setDoOutput(true);
				 httpConnection.setRequestMethod("GET");
				 httpConnection.connect();
				 InputStream is=httpConnection.getInputStream(); 
				  // readXML fills the threshold fields read in onPostExecute; on failure they keep
				  // their earlier values (0 on a fresh instance).
				  readXML(is);			
				 }catch(Exception e){
					 Log.e("获取异常", e.getMessage());            	 

	            }		       
				 return null;				
		    }
		    @Override
		    protected void onPostExecute(String result) {	    	   				
		      int 	minver=getMinverCode();//强制更新最小版本
			  int 	maxver=getMaxverCode();//提示更新最大版本
				int 	upver=getUpdatever();//提示更新版本
				int 	appver=getVerCode(); //当前程序的版本
				

				// Three bands are checked in order. For example, with min 5, update 8 and max 12:
				// versions up to 5 get a forced update, 6 to 8 get a prompt, and 9 to 11 get a
				// prompt only on the random draw. Versions 12 and above get nothing.
				if(appver<=minver){					
					// 获取安装包版本
					boolean checkinstall=getInstall(minver,true);					
					if(checkinstall)
					{
						doMustNewVersionUpdate(context);//强制更新						
					}					
				}
				else
					if(appver<=upver&&appver>minver)
					{
						boolean checkinstall=getInstall(upver,true);						
						if(checkinstall)							
					    	doNewVersionUpdate(context);//提示更新	
						
					}
					
				else
					if(appver>upver&&appver<maxver)
				{
						// Math.random()*100 lies in [0,100), so the check below passes for about
						// one run in ten.
						float dd= (float) (Math.random()*100);						
						if(dd<10){
							boolean checkinstall=getInstall(maxver,true);														
							if(checkinstall)							
						       doNewVersionUpdate(context);//提示更新							
						}
				}
		    }		   
		}
		  mAsyncTask s = new mAsyncTask();
	      s.execute();
		
		return true;
	}

/**
 * Fetches the XML again so that updataurlapk is current, then always opens the download dialog
 * without comparing versions.
 */
public boolean	againdown(){
	class mAsyncTask extends AsyncTask<String, Integer, String> {
		    @Override
		    protected String doInBackground(String... params) {
		         try{         	
					 URL targetUrl=new URL(updateurl+getAppInfo(context)+"/"+urlfilename);
					HttpURLConnection httpConnection = (HttpURLConnection)						targetUrl.openConnection();				  								 
					 httpConnection.setDoInput(true);
					 httpConnection.setDoOutput(true);
					 httpConnection.setRequestMethod("GET");
					 httpConnection.connect();				    
					 InputStream is=httpConnection.getInputStream(); 
					  readXML(is);				
				}catch(Exception e){
					 Log.e("获取异常", e.getMessage());            	 
	            }					 
				 return null;				
		    }
		    @Override
		    protected void onPostExecute(String result) {	     
		    	showDownloadDialog();	   				
		    }		   
		}
		  mAsyncTask s = new mAsyncTask();
	      s.execute();
		
		return true;
	
}



    /**
     * Shows the installed package name and versionCode with a note that no update is needed; OK
     * only closes the dialog.
     */
    public void notNewVersionUpdate(Context context){    	
    	//显示最新版本信息
    	int verCode=this.getVerCode();
    	String verName	=this.getAppInfo(context);
    	StringBuffer sb	=new StringBuffer(); 
    	sb.append("当前版本");
    	sb.append(verName);
    	sb.append(" Code:");
    	sb.append(verCode);
    	sb.append("\n已是最新");
    	    	
    	Dialog d=new AlertDialog.Builder(context)
    	.setTitle("软件更新")
    	.setMessage(sb.toString())
	    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//关闭对话框
				
			}         	               
	    })
	   .create();
	     
    	d.show();
	}    	
    

	public void doMustNewVersionUpdate(Context context){
		//版本强制更新
		int verCode=this.getVerCode();
		String verName	=this.getAppInfo(context);
		StringBuffer sb	=new StringBuffer(); 
			// Turns literal backslash-n sequences from the XML text into real line breaks.
			sb.append(msg.replace("\\n", "\n"));			
			Dialog d=new AlertDialog.Builder(context)
			.setTitle("重要提示")
			.setMessage(sb.toString())
			.setPositiveButton("更新", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					showDownloadDialog();
					
					
					
				}         	               
			})
			.create();
			// The forced dialog cannot be dismissed with Back, so its only way out is the update
			// button.
			d.setCancelable(false);
			d.show();
	}
	
	
	/**
	 * Optional update prompt that shows msgapp; "暂不更新" simply closes the dialog.
	 */
	public void doNewVersionUpdate(Context context){
    	//版本提示更新
    	int verCode=this.getVerCode();
    	String verName	=this.getAppInfo(context);
    	StringBuffer sb	=new StringBuffer(); 
    	sb.append(msgapp.replace("\\n", "\n")); 	
    	Dialog d=new AlertDialog.Builder(context)
    	.setTitle("友情提示")
    	.setMessage(sb.toString())
	    .setPositiveButton("更新", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				showDownloadDialog();								
			}         	               
	    })
	   .setNegativeButton("暂不更新", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//关闭对话框
			}         	               
	    })
	   .create();
    	d.show();
	}
    
	/**
	 * The dialog view and its three widgets must be assigned here before download starts, because
	 * mHandler writes to pb, tv_title and tv_info_size.
	 */
	public void showDownloadDialog(){   		
	  myDialog = new AlertDialog.Builder(context).create();
	  myDialog.setCancelable(false);
      LayoutInflater inflater = LayoutInflater.from(context);
      final View view = inflater.inflate(R.layout.updiglog, null);
      myDialog.setView(view);
      tv_title=(TextView)view.findViewById(R.id.tv_info);
      tv_info_size = (TextView)view.findViewById(R.id.tv_info_size);
      pb=(ProgressBar)view.findViewById(R.id.pb);
      myDialog.show();
      // Window size is set after show(), in pixels.
      myDialog.getWindow().setLayout(600, 400);  
      File dir = new File(FILE_PATH);
      // Creates the target folder before the download thread writes into it.
      dir.mkdirs();
      download();//start download
	}
	
	  public void Savefinishstate(Context context,boolean stateflag){
		  SharedPreferences.Editor user =context.getSharedPreferences(this.strPublishID, Context.MODE_PRIVATE).edit();
		  user.putBoolean("updatefinish", stateflag);
		  user.commit();		 
	   }
       /**
        * Defaults to true when nothing has been saved in this preferences file.
        */
       public boolean Getfinishstate (){	        
           SharedPreferences share = context.getSharedPreferences(this.strPublishID, Context.MODE_PRIVATE);
           boolean sharestate=share.getBoolean("updatefinish", true);// 我们的记录值  
	       return sharestate;	 	   
	   }  
	
	   /**
	    * File name of the downloaded package inside FILE_PATH; getInstall and download both use
	    * it.
	    */
	   public static String apkname="chuanma.apk";	
	   private final static String FILE_PATH=Environment.getExternalStorageDirectory()+"/AutoUpdate/";
	   private final String FILE_NAME=FILE_PATH+apkname;//下载包完整文件名
	   private DownloadManager manager;
	   private DownloadDao downloadDao;
	   int allsize=0;
 	   
	   /**
	    * new Handler() binds to the looper of the thread that builds this object, so messages from
	    * the download thread are handled there.
	    */
	   private Handler mHandler = new Handler() {
		   @Override
		   public void handleMessage(Message msg) {
		        switch (msg.what) {
		         case SET_PROGRESS_MAX:
		        	// Records an unfinished download; it is set back to true only when progress
		        	// reaches the maximum.
		        	Savefinishstate(context,false); 
		            int max = (Integer) msg.obj;                
		            pb.setMax(max);
		            // max/1024/1024 is integer division done before the float conversion, so
		            // 5,767,168 bytes gives 5.0.
		            float s=max/1024/1024;
		            BigDecimal max1=new BigDecimal(s);
			   		float max2=max1.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			   		tv_info_size.setText(""+max2);
		            break;
		         case UPDATE_PROGRESS:
		            // Progress messages carry increments, not totals, so each one is added to the
		            // bar's current value.
		            int oldValue = pb.getProgress();
		            int newValue = oldValue
		                    + ((Integer) msg.obj).intValue();
		          
		            pb.setProgress(newValue); 
		           
		            int max1value=pb.getMax();
		            float ds1=(float)max1value/1024/1024;
		            float ds2=(float)oldValue/1024/1024;
		            BigDecimal msize1=new BigDecimal(ds1);
			   		float totalsize=msize1.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
			   		BigDecimal msize2=new BigDecimal(ds2);
			   		float nowsize=msize2.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
			   		// The text uses oldValue, the value before this increment; with max 1,048,576
			   		// and old 524,288 it shows 50%.
			   		tv_title.setText("下载:"+(int) (oldValue /(float)max1value*100)+"%");
			   		tv_info_size.setText(""+nowsize+"m/"+totalsize+"m");
		            // Completion is detected only when the running sum equals the maximum exactly;
		            // then the stored record is removed, the dialog closes and the installer
		            // starts.
		            if (max1value == newValue) {
		            Savefinishstate(context,true); 
		            System.out.println("删除记录");
		            downloadDao.delete(updataurlapk);
		            myDialog.dismiss();
		            installApp();	
		            }
		            break;
		         // Any failure, whether an exception or error code -1, shows a toast and closes
		         // the download dialog.
		         case ERROR_DOWNLOAD:
		            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
		            myDialog.dismiss();
		            break;
		         }
		        }		   
		   };
	  
	  /**
	   * Runs manager.download on a new thread; the listener callbacks only post messages and leave
	   * the views to mHandler.
	   */
	  public void download(){
	   final String path =updataurlapk;
       final File savedir = new File(FILE_PATH);

	   new Thread(new Runnable() {
        
		   @Override
          public void run() {
	         try {
	         manager.download(path, savedir,apkname, new ProgressBarListener() {
	             @Override
	            public void getMax(int max) {
	               Message msg = new Message();
	               msg.what = SET_PROGRESS_MAX;
	               msg.obj = max;
	               mHandler.sendMessage(msg);
	            }
	             @Override
	            public void getDownload(int progress) {
	               Message msg = new Message();
	               msg.what = UPDATE_PROGRESS;
	               msg.obj = progress;
	               mHandler.sendMessage(msg);

	            }
	             @Override
	            public void getError(int errorcode) {
	               // Only error code -1 is forwarded; other codes send no message.
	               if (errorcode==-1) {
	                  Message msg = new Message();
	                  msg.what = ERROR_DOWNLOAD;
	                  mHandler.sendMessage(msg);
	               }
	            }
	         });
	         }catch(Exception ex) {
	         ex.printStackTrace();
	         Message msg = new Message();
	         msg.what = ERROR_DOWNLOAD;
	         mHandler.sendMessage(msg);
	                }
	          }
	          }).start();
	          }
	  
	  /**
	   * Offers three choices for a package already on disk: install it through a file URI view
	   * intent, download again through againdown, or cancel.
	   */
	  public void tishi(File file){
		  new AlertDialog.Builder(context)
		  .setTitle("友情提示")
		  .setMessage("您有一个更新尚未安装")
		    .setPositiveButton("安装",new DialogInterface.OnClickListener(){						
			       public void onClick(DialogInterface dialog,int which){
			    	   Intent i=new Intent(Intent.ACTION_VIEW);
			    	   i.setDataAndType(Uri.parse("file://"+file.toString()),"application/vnd.android.package-archive");
			    	   context.startActivity(i);
			        }
			      })
			   .setNeutralButton("重新下载",new DialogInterface.OnClickListener(){
					
				public void onClick(DialogInterface dialog,int which){
					   againdown();
					   dialog.dismiss();
					
				}
	    	  })	   
	   .setNegativeButton("取消",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						//关闭对话框
					}
	    	  })
	   .create().show();		  
	  }
	  
	  /*
	   * 检测apk的版本号是否大于等于指定版本号true没安装不需要更新，false安装需要比较版本号
	   * */
	public boolean getInstall(int verval,boolean greater) {
		boolean b=true;
		File dir = new File(FILE_PATH);
		File f = new File(dir, apkname);
		if (f.exists()) {
			String filePath = f.getPath();
			try{
				PackageManager pm = context.getPackageManager();  				
				PackageInfo info = pm.getPackageArchiveInfo(filePath,
						    PackageManager.GET_ACTIVITIES);				 
						if (info != null) {
							int var = info.versionCode;	
							if(greater){
							    if(var<=verval){
								 f.delete();
								 b=true;
							    }else{
								  tishi(f);	  
								  b=false;							    								
							     }								 
							}								
							else{ 
							  if(var<=verval){
									 f.delete();
									 b=true;
								    }
								else{
									tishi(f);	  
									b=false;
								}								
							} 		    				    		
						System.out.println("获得下载文件的"+apkname+"版本信息"+var);						
						}
			}catch(Exception e) {
						b=true;
					} 
			}					                
			return b;			
	}

	  /**
	   * Uses the file the DownloadManager reports and does nothing if that file does not exist.
	   */
	  private void installApp(){
		  if (manager != null) {
		         File apkfile = manager.getFile();
		         if (!apkfile.exists()) {
		            return;
		         }
		         Intent i = new Intent(Intent.ACTION_VIEW);
		         i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
		                     "application/vnd.android.package-archive");
		         context.startActivity(i);
		         }
		         }
	  
	  
}
