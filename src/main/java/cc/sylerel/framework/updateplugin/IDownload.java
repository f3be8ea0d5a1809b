/*
 * Operations a bound client uses to set up, start, pause and check an APK download and read its
 * state.
 */
package cc.sylerel.framework.updateplugin;

public interface IDownload {
    
    void setApkInfo(ApkInfo apkInfo);
    
    ApkInfo getApkInfo();
    
    void startDownload();
    
    void pauseDownload();
    
    void restartDownload();
    
    boolean checkTargetFileExists();
    
    int getState();
}
