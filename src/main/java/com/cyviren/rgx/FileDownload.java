/*
 * Downloads one URL into a file, retrying a bounded number of times. The constructors open the
 * HTTP GET connection straight away. down2sd creates the folder, removes any old file, copies the
 * body in 2 KB chunks and reports progress, completion or an error code through a downhandler.
 * After a failure it reconnects and calls itself again while curTryTimes does not exceed
 * failTimes. The retry count is therefore shared across the recursive calls.
 */
package com.cyviren.rgx;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownload{
    
	/**
	 * Retry limit. With the one-argument constructor, curTryTimes starts at 1, so the default
	 * allows one retry. With FileDownload(url, 2), curTryTimes starts at 0 and goes 1, 2, 3, so
	 * three retries are made before 3 > 2 gives onError.
	 */
	private int failTimes = 1;
	private int curTryTimes = 0;
    private int filesize = 0;
    private int downloadsize = 0;
    private String urlstr;
    private String rootPath;
    private HttpURLConnection urlcon;
    /**
     * An inner abstract class, so a handler subclass needs an enclosing FileDownload instance.
     */
    public abstract class downhandler
    {
        public abstract void onFinished(String path,int fileSize);
        public abstract void onError(String path, int errorCode);
        public abstract void setProgress(int max,int progress);
    }
    public FileDownload(String url, int num) {
    	failTimes = num;
    	urlstr = url;
    	// A second connection attempt that does not count toward curTryTimes.
    	urlcon = getConnection();
    	if (urlcon == null) {
    		urlcon = getConnection();
    	}
    }
    public FileDownload(String url)
    {
    	curTryTimes++;
        urlstr = url;
        urlcon = getConnection();
        if (urlcon == null) {
        	urlcon = getConnection();
        }
    }
    /**
     * Returns a connected GET connection with 30-second connect and read timeouts. If any step
     * throws, it disconnects the half-opened connection and returns null.
     */
    private HttpURLConnection getConnection()
    {
    	HttpURLConnection urlcon = null;
		try {
			URL url = new URL(urlstr);
	       
			urlcon = (HttpURLConnection) url.openConnection();
		    urlcon.setRequestMethod("GET");
		    urlcon.setDoInput(true);
		    urlcon.setConnectTimeout(30000);
		    urlcon.setReadTimeout(30000);
		    urlcon.connect();
		} catch (Exception e) {
			e.printStackTrace();
			if (urlcon != null) {
				urlcon.disconnect();
				urlcon = null;
			}
		}
		return urlcon;

    }
    /**
     * Needs a non-null connection. HttpURLConnection returns -1 when the server sends no length.
     */
    public int getLength()
    {
        return urlcon.getContentLength();
    }
    /**
     * Returns 1 when this call copied the file and -1 when it began without a connection, whatever
     * its retry did. After a stream error it returns 0 or the retry's result. The error codes are
     * 11 for no connection, 12 for a read or write failure and 13 for a failure while closing.
     */
    public int down2sd(String path,String dir,String filename,downhandler handler)
    {
        rootPath = path;
        // Parts are joined without separators. For example, path "/sdcard/", dir "game/" and
        // filename "a.zip" give "/sdcard/game/a.zip".
        StringBuilder sb=new StringBuilder(path);
        if(dir!="")
        {
            sb.append(dir);
        }
        File myf =new File(sb.toString());
        if(!myf.exists()){
            myf.mkdirs();
        }
        sb.append(filename);
        File myFile =new File(sb.toString());
        if(myFile.exists()) {
            myFile.delete();
        }
        if (urlcon == null) {
        	if (curTryTimes > failTimes) {
        		handler.onError(sb.toString(), 11);
        	} else {
				curTryTimes++;
	        	urlcon = getConnection();
	            down2sd(path, dir, filename, handler);
        	}
            return -1;
        }
        FileOutputStream FOS = null;
        try {
            InputStream is = urlcon.getInputStream();
            filesize = urlcon.getContentLength();
            downloadsize = 0;
            myFile.createNewFile();
            FOS = new FileOutputStream(myFile);
            byte[] buf = new byte[2048];
            int len = 0;
            BufferedInputStream bis = new BufferedInputStream(is);
            while ( (len = bis.read(buf, 0, buf.length)) != -1)
            {
                FOS.write(buf, 0, len);
                downloadsize += len;
                // filesize is -1 when the length is unknown and is passed on unchanged.
                handler.setProgress(filesize, downloadsize);
            }
            is.close();
            handler.onFinished(sb.toString(), filesize);
            return 1;
        } catch (Exception e) {
        	if (urlcon != null) {
				urlcon.disconnect();
				urlcon = null;
			}
        	if (curTryTimes > failTimes) {
        		handler.onError(sb.toString(), 12);
        	} else {
				curTryTimes++;
	        	urlcon = getConnection();
	            return down2sd(rootPath, dir, filename, handler);
        	}
        	return 0;
        }finally{
            try {
                if (urlcon != null) {
                    urlcon.disconnect();
                    urlcon = null;
                }
                if (FOS != null) {
                    FOS.close();
                }
            }
            catch (IOException e1) {
                e1.printStackTrace();
                if (curTryTimes > failTimes) {
            		handler.onError(sb.toString(), 13);
            	} else {
    				curTryTimes++;
    	        	urlcon = getConnection();
    	            down2sd(rootPath, dir, filename, handler);
            	}
            }
        }
    }
    public void close() {
    	if (urlcon != null) {
			urlcon.disconnect();
			urlcon = null;
		}
    }
}
