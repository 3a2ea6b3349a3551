/*
 * Runs upgraders one at a time: scheduled upgraders wait in a deque, and a single working slot
 * holds the running one. schedule enqueues an upgrader and registers the manager as its listener,
 * and work moves the queue head into the empty slot and starts it. State changes delivered on the
 * main thread call remove once an upgrader finishes, fails or is cancelled, which frees the slot
 * and starts the next. obtainUpgrader returns the queued, running or cached upgrader for a target,
 * so repeated requests share one instance.
 */
package com.jalrafen.sdk.memobox.bledevice.upgrade;

import android.support.annotation.NonNull;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;

import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicReference;

public class UpgradeManager implements IUpgrader.IUpgradeListener , IUpgradeManager {
    private static final String TAG = UpgradeManager.class.getSimpleName();
    private static UpgradeManager INSTANCE = new UpgradeManager() ;

    public static IUpgradeManager getInstance(){
        return INSTANCE ;
    }
    private LinkedBlockingDeque<Upgrader> pendingUpgraders = new LinkedBlockingDeque<>();
    private AtomicReference<Upgrader> workingUpgraderRef = new AtomicReference<>();
    private WeakHashMap<IUpgradeable, IUpgrader> upgraderCache = new WeakHashMap<>() ;

    private UpgradeManager() {
    }

    /**
     * Also returns true when the upgrader is already queued or already running; Upgrader.equals
     * compares targets, so a second Upgrader for the same target counts as a duplicate.
     */
    boolean schedule(@NonNull Upgrader upgrader) {
        boolean result = true ;
        if(upgrader == null){
            result = false ;
        }else{
            if(!pendingUpgraders.contains(upgrader) && !upgrader.equals(workingUpgraderRef.get())){
                if(pendingUpgraders.offer(upgrader)){
                    upgrader.registerUpgradeListener(this) ;
                    work(); // do upgrade
                }else {
                    result = false ;
                    LogUtils.e(TAG, "offer queue fail...");
                }
            }else if(upgrader.equals(workingUpgraderRef.get()) && upgrader.getUpgradeState() != IUpgrader.UPGRADE_STATE_UPGRADING){
                // It has ended but the main thread has not yet freed its slot, so it is refused
                // and may be pended again once freed.
                result = false ;
            }
        }
        return result ;
    }

    private synchronized void work() {
        // The compare-and-set succeeds only while the slot is empty; with an empty queue it stores
        // null and nothing starts. Synchronization keeps two callers from popping the same head.
        if(workingUpgraderRef.compareAndSet(null, pendingUpgraders.peek())){
            Upgrader work = workingUpgraderRef.get() ;
            if(work != null){
                pendingUpgraders.pop() ;
                // upgrade runs on the calling thread, so a schedule call can start its own
                // upgrader before returning.
                work.upgrade();
            }
        }
    }

    @Override
    public boolean isUpgrading() {
        return workingUpgraderRef.get()!=null || pendingUpgraders.size()>0 ;
    }

    void remove(Upgrader upgrader){
        // Freeing the running slot starts the next queued upgrader; an upgrader that was not
        // running is just dropped from the queue.
        if(workingUpgraderRef.compareAndSet(upgrader, null)){
            work();
        }else{
            pendingUpgraders.remove(upgrader);
        }
        // This runs inside the upgrader's listener dispatch loop; the copy-on-write listener set
        // lets the removal proceed while that loop iterates.
        upgrader.unregisterUpgradeListener(this);
    }

    @Override
    public void onUpdateUpgradeProgress(IUpgrader upgrader, int progress) {

    }

    @Override
    public void onUpgradeStateChanged(IUpgrader upgrader, int newState) {
        switch (newState){
            case IUpgrader.UPGRADE_STATE_CANCEL:
            case IUpgrader.UPGRADE_STATE_ERROR:
            case IUpgrader.UPGRADE_STATE_FINISH:
                remove((Upgrader) upgrader);
                break;
            case IUpgrader.UPGRADE_STATE_PENDING:
            case IUpgrader.UPGRADE_STATE_UNPENDING:
            case IUpgrader.UPGRADE_STATE_UPGRADING:
            default:
                break;
        }
    }

    @Override
    public void cancelAll(){
        // Queued upgraders are not in the upgrading state, so cancel leaves them alone; they are
        // taken off the queue before the running one is stopped.
        for(Upgrader upgrader : pendingUpgraders){
            remove(upgrader);
            upgrader.cancel();
        }
        Upgrader running = workingUpgraderRef.get() ;
        if(running != null){
            running.cancel();
        }
    }

    @Override
    public IUpgrader obtainUpgrader(IUpgradeable upgradeable) {
        IUpgrader upgrader = null ;
       for(Upgrader u : pendingUpgraders){
           if(upgradeable.equals(u.getUpgradeable())){
               upgrader = u ;
               break;
           }
       }

       if(null == upgrader){
           Upgrader u = workingUpgraderRef.get() ;
           if(u!=null && upgradeable.equals(u.getUpgradeable())){
               upgrader = u ;
           }
           else{
               upgrader = obtainUpgraderWithCache(upgradeable) ;
           }
       }
        return upgrader ;
    }

    private synchronized IUpgrader obtainUpgraderWithCache(IUpgradeable upgradeable){
        IUpgrader upgrader = upgraderCache.get(upgradeable) ;
        if(upgrader == null){
            upgrader = new Upgrader(UpgradeManager.this, upgradeable);
            upgraderCache.put(upgradeable, upgrader);
        }
        return upgrader ;
    }
}
