/*
 * Runs one hot-update job at a time as a process-wide singleton. initAndStart fixes the paths,
 * database and callback, then downloads a manifest to a .tmp file named with the MD5 of the start
 * URL; a project manifest also fetches the version manifest, and a newer version manifest fetches
 * the project manifest. When the project manifest is newer, assets whose recorded MD5 is missing
 * or different are queued and fetched by up to five threads, each moving its file into place and
 * recording it. The first outcome is reported once, and manifests are replaced only on success.
 */
package com.cyviren.rgx;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class updateManager {
    private static String PMFileName = "project.manifest";
    private static String VMFileName = "version.manifest";
    private static updateManager instance = null;
    private PMInfo pmInfo_new,pmInfo_old;
    private VMInfo vmInfo_new,vmInfo_old;
    private downfileshandler callBack;
    private dataBaseManager dbmgr;
    /**
     * Counts download starts including retries; once a failure is seen with this above totalNum,
     * the job fails instead of retrying.
     */
    private int downloadTotolNum = 0;
    private boolean isDownFileError = false;
    /**
     * Set when that manifest has been downloaded; each stops the other manifest's handler from
     * fetching it again and tells onSuccess which .tmp files to move into place.
     */
    private boolean isPMDownload = false;
    private boolean isVMDownload = false;
    /**
     * totalNum is the number of assets queued by dealwithPMFile and downNum the number stored so
     * far; downloadAssets reports success when they meet.
     */
    private int totalNum=0;
    private int downNum=0;
    private boolean isSuccess = false;
    private boolean isUpdating= false;
    /**
     * Caps how many asset downloads dealwithPMFile starts at once.
     */
    private int maxdownloadnum = 5;
    /**
     * False while a job runs; the first onFailed or onSuccess sets it, and later terminal calls
     * return without calling back, so the callback hears at most one outcome per job.
     */
    private boolean isWorkFinish = true;
    /**
     * JSON of extra asset entries, consumed by the next project manifest that is not older than
     * the local one.
     */
    private String extraVoiceSource = null;
    /**
     * rwlock guards dbmgr reads and writes; listrwlock guards taking entries from and returning
     * them to list_needDownLoad.
     */
    ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
    ReentrantReadWriteLock listrwlock = new ReentrantReadWriteLock();



    private rgxTools rgxt;

    public String url_pm;
    public String url_vm;
    public String url_package;
    public String offsetDir;
    /**
     * Prefixed to both manifest file names so jobs started from different URLs keep separate
     * manifests in the same directory.
     */
    public String urlMD5;
    public String new_pm;
    public String local_pm;
    public String new_vm;
    public String local_vm;
    public String saveRootPath;
    /**
     * Each entry holds fileName, the asset key, and isHave, which decides whether the finished
     * download updates or inserts its database row.
     */
    public List<ContentValues> list_needDownLoad;

    /**
     * A non-static inner class, so implementations are created through an instance, e.g.
     * updateManager.getInstance().new downfileshandler(){...}.
     */
    public abstract class downfileshandler{
        public abstract void setProgress(int totalnum, int finishnum);
        public abstract void onError(String errFile,int flag);
        public abstract void onFinished(int totalnum, int flag);
    }


    private updateManager(){
    }


    public static synchronized updateManager getInstance(){
        if(instance == null){
            instance = new updateManager();
        }
        return instance;
    }

    /**
     * Returns false without starting when a job is running or the URL matches neither manifest
     * pattern. The project pattern is tested first, so a URL containing both names starts with the
     * project manifest. Paths, database and callback are set here because the download threads
     * read them.
     */
    public boolean initAndStart(String url, String rootPath, String dir, SQLiteDatabase db, downfileshandler hd){
        boolean result = false;
        if (isUpdating==false){
            resetState();
            String s = dir;
            if(s!=null && s !="" && !s.endsWith("/")){
                s +="/";
            }
            saveRootPath = rootPath;

            offsetDir = s;
            rgxt = new rgxTools();
            dbmgr = dataBaseManager.getInstance();
            dbmgr.setDataBase(db);
            callBack = hd;
            isUpdating = true;
            urlMD5 = rgxTools.getStringMd5(url);
            isWorkFinish = false;
            if(rgxTools.isInclude(url,"project.*\\.manifest")){
                url_pm = url;
                downloadPM(url_pm);
            }else {
                if(rgxTools.isInclude(url,"version.*\\.manifest")){
                    url_vm = url;
                    downloadVM(url_vm);
                }else{
                    isUpdating = false;
                    return false;
                }
            }
            result = true;
        }else{
            return false;
        }
        return result;
    }

    /**
     * Downloads on a new thread to saveRootPath+offsetDir+urlMD5+"project.manifest.tmp" and
     * returns at once; failure reports flag 1, and completion sets isPMDownload and continues in
     * dealwithPMFile.
     */
    public boolean downloadPM(String pm){
        isUpdating = true;
        url_pm = pm;
        new Thread(new Runnable(){
            public void run()
            {
                String url = url_pm;
                final FileDownload l = new FileDownload(url,3);
                l.down2sd(saveRootPath, offsetDir,urlMD5+ PMFileName+".tmp",l.new downhandler(){

                    @Override
                    public void setProgress(int fsize, int downsize) {

                    }

                    @Override
                    public void onError(String fname,int flag) {
                        Log.i("error", "error fname=" + fname);
                        onFailed("download PM:" + fname + "  failed",1);
                        l.close();
                    }

                    @Override
                    public void   onFinished(String fname, int fsize){
                        isPMDownload = true;
                        Log.i("finish","filename="+fname+" fsize="+fsize);
                        l.close();
                        dealwithPMFile();
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * Same flow for the version manifest, reporting flag 2 on failure and continuing in
     * dealwithVMFile.
     */
    public boolean downloadVM(String vm){
        isUpdating = true;
        url_vm = vm;
        new Thread(new Runnable(){
            public void run()
            {
                String url = url_vm;
                final FileDownload l = new FileDownload(url,3);
                l.down2sd(saveRootPath, offsetDir, urlMD5+VMFileName+".tmp",l.new downhandler(){

                    @Override
                    public void setProgress(int fsize, int downsize) {

                    }

                    @Override
                    public void onError(String fname,int flag) {
                        Log.i("error", "error fname=" + fname);
                        onFailed("download VM:" + fname + "  failed",2);
                        l.close();
                    }

                    @Override
                    public void onFinished(String fname, int fsize){
                        isVMDownload = true;
                        Log.i("finish","filename="+fname+" fsize="+fsize);
                        l.close();
                        dealwithVMFile();
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * Equal versions end a job that fetched no project manifest with flag 1; an older download
     * fails with flag 4; a newer one fetches the project manifest derived from the version URL
     * unless it is already here.
     */
    public void dealwithVMFile(){
        int ret = 0;
        new_vm = saveRootPath+offsetDir+urlMD5+ VMFileName + ".tmp";
        local_vm = saveRootPath+offsetDir+urlMD5+ VMFileName;

        vmInfo_new = new VMInfo(new_vm);
        vmInfo_old = new VMInfo(local_vm);

        ret = rgxTools.getVersionCompare(vmInfo_new.version,vmInfo_old.version);
        if (ret == 0){
            Log.i("rgx","vm不需要热更新");
            // an update started from the project manifest finishes with its own check
            if (!isPMDownload){
                onSuccess(1);
            }
        }else{
            if(ret<0){
                Log.e("rgx","vm版本号错误！");
                onFailed("vm 版本号错误.",4);
            }else{
                Log.i("rgx","vm版本号低，需要热更新");
                if (!isPMDownload){
                    downloadPM(getPMUrl(url_vm));
                }
            }
        }
    }

    private String getPMUrl(String str){
        String url = str;
        if(!rgxTools.isInclude(url,"project.*\\.manifest")){
            if(rgxTools.isInclude(url,"version.*\\.manifest")){
                String vStr = rgxTools.getIncludeString(url,"version.*\\.manifest");
                if (vStr != ""){
                    String pstr = vStr.replaceFirst("version","project");
                    url = url.replaceFirst(vStr,pstr);
                }else{
                    url = "";
                }

            }else{
                url = "";
            }
        }
        return url;
    }

    /**
     * The reverse of getPMUrl, turning a project manifest URL into the matching version manifest
     * URL.
     */
    private String getVMUrl(String str){
        String url = str;
        if(!rgxTools.isInclude(url,"version.*\\.manifest")){
            if(rgxTools.isInclude(url,"project.*\\.manifest")){
                String pStr = rgxTools.getIncludeString(url,"project.*\\.manifest");
                if (pStr != ""){
                    String vstr = pStr.replaceFirst("project","version");
                    url = url.replaceFirst(pStr,vstr);
                }else{
                    url = "";
                }

            }else{
                url = "";
            }
        }
        return url;
    }

    public void setExtraSource(String str){
        if(str!=null){
            extraVoiceSource = str;
        }
    }

    /**
     * Adds each top-level entry of source whose value is a JSON object to the new manifest's
     * assets under the same key; other values are skipped, and malformed JSON adds nothing.
     */
    private void addExtraSource(PMInfo p, String source){
        JSONObject jObj = new JSONObject();
        try {
            jObj =new JSONObject(source);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Iterator<String> iterator = jObj.keys();
        while (iterator.hasNext()){
            String key = iterator.next();
            JSONObject value  = jObj.optJSONObject(key);
            if (value != null){
                p.assets.put(key,value);
            }
        }
    }

    public void dealwithPMFile(){
        int ret =0;

        new_pm = saveRootPath+offsetDir+urlMD5+ PMFileName + ".tmp";
        local_pm = saveRootPath+offsetDir+urlMD5+ PMFileName;

        pmInfo_new = new PMInfo(new_pm);
        pmInfo_old = new PMInfo(local_pm);
        // A job started from the project manifest also fetches the version manifest, in parallel,
        // so onSuccess can replace both.
        if (!isVMDownload){
            downloadVM(getVMUrl(url_pm));
        }
        ret = rgxTools.getVersionCompare(pmInfo_new.version,pmInfo_old.version);
        // Pending extra entries force ret to 1 when the new manifest is not older, so they are
        // checked against the database even when versions match; clearing the source limits it to
        // one job.
        if(extraVoiceSource!=null && ret >= 0){
            addExtraSource(pmInfo_new,extraVoiceSource);
            extraVoiceSource = null;
            ret = 1;
        }

        if (ret == 0){
            Log.i("rgx","不需要热更新");
            onSuccess(1);
        }else{
            if(ret<0){
                Log.e("rgx","版本号错误！");
                onFailed("pm 版本号错误.",5);
            }else{
                Log.i("rgx","版本号低，需要热更新");
                url_package=pmInfo_new.packageUrl;
                list_needDownLoad = new ArrayList<>();
                Set<String>  keysSet = pmInfo_new.assets.keySet();
                for( String key : keysSet){
                    // Keys that resolve outside the save directory, such as "../x", are logged and
                    // never downloaded.
                    if (!isInsideSaveDir(key)){
                        Log.e("rgx","invalid asset path: "+key);
                        continue;
                    }
                    dbItem item = new dbItem();
                    item.filePath = key;
                    dbItem tmp = new dbItem();
                    rwlock.readLock().lock();
                    try{
                        tmp = dbmgr.searchOneItem(item);
                    }finally {
                        rwlock.readLock().unlock();
                    }

                    // An asset with no database row is queued for insert, one whose recorded MD5
                    // differs from the manifest for update, and matching ones are skipped.
                    if (tmp.filePath == null){
                        ContentValues values = new ContentValues();
                        values.put("fileName",key);
                        values.put("isHave",false);
                        list_needDownLoad.add(values);
                    }else{
                        String md5 = pmInfo_new.assets.get(key).optString("md5");
                        if(tmp.MD5.equals(md5)){
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        values.put("fileName",key);
                        values.put("isHave",true);
                        list_needDownLoad.add(values);
                    }

                }
                totalNum=list_needDownLoad.size();
                downNum=0;
                if (totalNum == 0){
                    onSuccess(1);
                }else {
                    // Starts min(queue size, maxdownloadnum) workers: with 12 queued assets five
                    // start, and each finished download starts the next.
                    int maxnum = list_needDownLoad.size()>maxdownloadnum?maxdownloadnum:list_needDownLoad.size();
                    for (int i=0;i<maxnum;i++){
                        downloadAssets();
                    }
                }
            }
        }
    }

    /**
     * Synchronized so progress, the completion check and the start count are not interleaved
     * between workers. Each call reports progress, ends the job with flag 0 when downNum reaches
     * totalNum, and otherwise starts one download thread if the queue is not empty.
     */
    protected synchronized void downloadAssets(){
        if(isDownFileError || isSuccess){
            return;
        }

        onProgress(totalNum,downNum);
        if(totalNum == downNum){
            isSuccess = true;
            downloadTotolNum = 0;
            onSuccess(0);
        }

        if(!list_needDownLoad.isEmpty()){
            downloadTotolNum++;
        }else{
            return;
        }

        new Thread(new Runnable(){
            public void run()
            {
                if (list_needDownLoad.isEmpty()){
                    return;
                }

                final ContentValues usingObj;
                try{
                    listrwlock.writeLock().lock();
                    // Checked again under the lock because another worker may have taken the last
                    // entry since the first check.
                    if (list_needDownLoad.isEmpty()){
                        return;
                    }
                    usingObj = list_needDownLoad.remove(0);
                }finally {
                    listrwlock.writeLock().unlock();
                }


                final String usingFileName = usingObj.getAsString("fileName");
                String url = url_package+"/"+usingFileName;

                final FileDownload l = new FileDownload(url);

                // The asset comes from packageUrl joined with its key and is saved under the key's
                // own subdirectory with ".tmp" added.
                l.down2sd(saveRootPath, offsetDir+rgxTools.getFileDir(usingFileName),rgxTools.getFileName(usingFileName)+".tmp",l.new downhandler(){

                    @Override
                    public void setProgress(int fsize, int downsize) {

                    }
                    @Override
                    public void onError(String fname,int flag) {
                        Log.i("error","error fname="+fname+" code="+flag);
                         // Flag 11 fails the job at once. Other errors re-queue the file, delete
                         // its partial .tmp and start another attempt until the start count
                         // exceeds totalNum: with three assets the first failure comes at count 3
                         // and retries, raising it to 4, so the next failure of any file reports
                         // flag 3.
                         if (flag==11){
                                onFailed("网络异常",11);
                                isDownFileError = true;
                                l.close();
                         }else{
                             if (downloadTotolNum > totalNum){
                                isDownFileError = true;
                                onFailed("error file:" + fname,3);
                            }else{
                                try{
                                    listrwlock.writeLock().lock();
                                    list_needDownLoad.add(usingObj);
                                }finally {
                                    listrwlock.writeLock().unlock();
                                }
                                rgxTools.removeFile(fname);
                                downloadAssets();
                            }
                        }
                    }

                    @Override
                    public void   onFinished(String fname, int fsize){
                        Log.i("finish","filename="+fname+" fsize="+fsize);
                        l.close();
                        // The .tmp file is moved over the real asset before the row is written
                        // with the manifest's MD5, which lets a later run skip it.
                        rgxTools.coverOldtmpFile(fname);
                        dbItem item = new dbItem();
                        item.fileName = rgxTools.getFileName(usingFileName);
                        item.filePath = usingFileName;
                        item.fileSize = fsize;
                        item.MD5 = pmInfo_new.assets.get(usingFileName).optString("md5");
                        rwlock.writeLock().lock();
                        try {
                            if(usingObj.getAsBoolean("isHave")){
                                dbmgr.updateOneItem(item);
                            }else{
                                dbmgr.insertOneItem(item);
                            }
                            downNum++;
                        }finally {
                            rwlock.writeLock().unlock();
                        }
                        // The following call reports the raised downNum and detects completion.
                        downloadAssets();
                    }
                });
            }
        }).start();
    }

    /**
     * Clears isUpdating even after the job has reported, but calls back only for the first
     * outcome, then resets counters and flags.
     */
    private void onFailed(String err, int flag){
        isUpdating = false;
        if (isWorkFinish){
            return;
        }else{
            isWorkFinish = true;
        }
        Log.e("rgx","rgx failed error:"+err);
        callBack.onError(err,flag);
        resetState();
    }

    /**
     * Flag 1 means nothing had to be downloaded and 0 means assets were fetched. Manifest .tmp
     * files are moved into place only here, so a failed job leaves the old manifests and the next
     * run compares against them again.
     */
    private void onSuccess(int flag){
        isUpdating = false;
        if (isWorkFinish){
            return;
        }else{
            isWorkFinish = true;
        }
        Log.i("rgx","rgx success");
        // replace the old vm and pm with the downloaded ones
        if (isVMDownload){
            rgxTools.coverOldtmpFile(local_vm+".tmp");
        }
        if (isPMDownload){
            rgxTools.coverOldtmpFile(local_pm+".tmp");
        }
        callBack.onFinished(totalNum,flag);
        resetState();
    }

    private void onProgress(int totalnum, int finishnum){
        callBack.setProgress(totalnum,finishnum);
    }

    /**
     * Both paths are canonicalized so ".." segments and symbolic links are resolved before the
     * prefix check; the separator added to the base stops a sibling such as "root/dir2" from
     * passing as inside "root/dir". An IOException counts as outside.
     */
    private boolean isInsideSaveDir(String relPath){
        try {
            File base = new File(saveRootPath+offsetDir).getCanonicalFile();
            File target = new File(base, relPath).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)){
                basePath += File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Leaves isWorkFinish, the paths, the callback and the extra source untouched, so after a
     * report, late calls from other workers still find isWorkFinish true and return.
     */
    private void resetState(){
        downloadTotolNum = 0;
        isPMDownload = false;
        isVMDownload = false;
        totalNum = 0;
        downNum = 0;
        isUpdating = false;
        isSuccess = false;
        isDownFileError = false;
    }
}
