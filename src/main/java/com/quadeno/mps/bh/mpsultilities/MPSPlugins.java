/*
 * Reports memory figures in bytes. Java heap figures come from Runtime, and device-wide figures
 * come from ActivityManager. One instance is created eagerly and shared through getInstance. The
 * heap getters need no setup. The device getters read the Context stored by setContext, and while
 * it is null they fall back to false, -1.0 or a marker string. Used heap is total minus reserved
 * free, and total free is max minus used.
 */
package com.quadeno.mps.bh.mpsultilities;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class MPSPlugins {
    public static final String LOGTAG="MPSUtilities";
    private static final MPSPlugins ourInstance = new MPSPlugins();
    /**
     * Null until setContext runs; each device memory method checks it on every call.
     */
    public Context crtContext=null;
    public static MPSPlugins getInstance() {
        return ourInstance;
    }

    private MPSPlugins() {
        Log.i(LOGTAG,"Create MPSUtilities");
    }
    public void setContext(Context ctx){
        crtContext=ctx;
        Log.i(LOGTAG,"Set crt context!");
    }
    //return memory in byte
    public double getMaxHeapMemory(){
        return Runtime.getRuntime().maxMemory();
    }
    public double getTotalHeapMemory(){
        return Runtime.getRuntime().totalMemory();
    }
    public double getReservedHeapFreeMemory(){
        return Runtime.getRuntime().freeMemory();
    }
    public double getUsedHeapMemory(){
        // Example: 64 MB reserved with 16 MB of it unused gives 48 MB used.
        return getTotalHeapMemory()-getReservedHeapFreeMemory();
    }
    public double getTotalHeapFreeMemory(){
        // Also counts heap not yet reserved: a 256 MB max minus 48 MB used gives 208 MB.
        return getMaxHeapMemory()-getUsedHeapMemory();
    }
    public boolean isLowMemory() {
        boolean isLow=false;
        if (crtContext!=null){
            ActivityManager activityManager = (ActivityManager)crtContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            isLow = mi.lowMemory;
        }
        return isLow;
    }

    public double getFreeMemory(){
        if (crtContext!=null){
            ActivityManager manager = (ActivityManager) crtContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memoryInfo);
            return memoryInfo.availMem;
        }
        // A negative value marks that no Context was set.
        return -1.0d;
    }
    public String getMemoryDetail(){
        if (crtContext!=null){
            ActivityManager manager = (ActivityManager) crtContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memoryInfo);
            return "avaiMem:"+memoryInfo.availMem+";threshold:"+memoryInfo.threshold+";totalMem:"+memoryInfo.totalMem;
        }Log.i(LOGTAG,"Context NULL, please set it first!");
        return "context-not-set";
    }
}
