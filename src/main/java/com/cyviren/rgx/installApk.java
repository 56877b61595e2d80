/*
 * Installs an APK file. When an su binary is present it runs pm install -r in a root shell.
 * Otherwise it opens the system package installer with an ACTION_VIEW intent. On the root route
 * the result is true only when pm printed "Success". On the normal route it is true once the
 * installer activity has been started.
 */
package com.cyviren.rgx;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;

import org.cocos2dx.javascript.AppActivity;

public class installApk {
	public static boolean startInstallApk(String filePath, AppActivity app) {
		if (isRoot()) {
			return installSlient(filePath);
		} else {
			return normalInstall(filePath, app);
		}
	}
	
	public static boolean normalInstall(String filePath, AppActivity app) {
		File file = new File(filePath);
		if (!file.exists()) {
    		// Returns false for a missing file, before any installer is launched.
    		return false;
    	}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		app.startActivity(intent);
		return true;
	}
	/**
	 * Root is assumed when su exists in either /system/bin or /system/xbin; the binary is not run
	 * here.
	 */
	public static boolean isRoot(){
	    boolean bool = false;
	    try{
	        if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())){
	            bool = false;
	        } else {
	            bool = true;
	        }
	    } catch (Exception e) {
	    }
	    return bool;
	}
	public static boolean installSlient(String filePath) {
		// quote the path so the root shell treats it as a single argument
		String cmd = "pm install -r '" + String.valueOf(filePath).replace("'", "'\\''") + "'";
        Process process = null;
        DataOutputStream os = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // The command is sent to the su shell, and "exit" ends that shell so waitFor can
            // return.
            os.write(cmd.getBytes());
            os.writeBytes("\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            successMsg = new StringBuilder();
            errorMsg = new StringBuilder();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String s;
            while ((s = successResult.readLine()) != null) {
                successMsg.append(s);
            }
            while ((s = errorResult.readLine()) != null) {
                errorMsg.append(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        // The -r flag replaces an installed copy. Success is judged only from the shell's standard
        // output.
        return successMsg.toString().contains("Success");
	}
}
