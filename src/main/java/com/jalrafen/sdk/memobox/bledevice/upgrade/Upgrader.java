/*
 * Wraps one IUpgradeable as a schedulable job that tracks state and progress. pending hands it to
 * the UpgradeManager, which later calls upgrade; the target then reports back through the
 * UpgradeStater, whose callbacks take effect only while the state is upgrading. State and progress
 * changes are posted to a main-thread Handler, so listeners, the manager included, run on the main
 * thread in posting order.
 */
package com.jalrafen.sdk.memobox.bledevice.upgrade;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class Upgrader implements IUpgrader {
    private static final int WHAT_UPGRADE_PROGRESS_UPDATED = 1;
    private static final int WHAT_UPGRADE_STATE_CHANGED = 2;

    private UpgradeManager upgradeManager;
    /**
     * arg1 carries the new state or progress value; other message codes fall through to the
     * default Handler handling.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case WHAT_UPGRADE_PROGRESS_UPDATED: {
                    for (IUpgradeListener l : listeners) {
                        l.onUpdateUpgradeProgress(Upgrader.this, msg.arg1);
                    }
                    break;
                }
                case WHAT_UPGRADE_STATE_CHANGED: {
                    for (IUpgradeListener l : listeners) {
                        l.onUpgradeStateChanged(Upgrader.this, msg.arg1);
                    }
                    break;
                }
                default: {
                    super.dispatchMessage(msg);
                    break;
                }
            }
        }
    };
    private final Set<IUpgradeListener> listeners = new CopyOnWriteArraySet<>();
    private IUpgradeable upgradeable;
    private int upgradeState = UPGRADE_STATE_UNPENDING, progress = 0;
    private UpgradeStater upgradeStater = new UpgradeStater();

    public class UpgradeStater implements IUpgradeStater {

        private UpgradeStater() {

        }

        @Override
        public void updateProgress(int progress) {
            // Progress arriving after a cancel, finish or error is dropped; values that pass are
            // range-checked in setUpgradeProgress.
            if (getUpgradeState() == IUpgrader.UPGRADE_STATE_UPGRADING) {
                setUpgradeProgress(progress);

            }
        }

        @Override
        public void errer() {
            // The lock makes the check and the state change atomic against cancel and the other
            // terminal callbacks, so the first terminal event wins and later ones are ignored.
            synchronized (Upgrader.this) {
                if (getUpgradeState() == IUpgrader.UPGRADE_STATE_UPGRADING) {
                    setUpgradeState(IUpgrader.UPGRADE_STATE_ERROR);
                }
            }
        }

        @Override
        public void errer(Throwable t) {
            synchronized (Upgrader.this) {
                if (getUpgradeState() == IUpgrader.UPGRADE_STATE_UPGRADING) {
                    setUpgradeState(IUpgrader.UPGRADE_STATE_ERROR);
                }
            }
        }

        @Override
        public void finish() {
            synchronized (Upgrader.this) {
                if (getUpgradeState() == IUpgrader.UPGRADE_STATE_UPGRADING) {
                    setUpgradeState(IUpgrader.UPGRADE_STATE_FINISH);
                }
            }
        }
    }

    public interface IUpgradeStater {
        void errer();

        void errer(Throwable t);

        void finish();

        void updateProgress(int progress);
    }

    Upgrader(@NonNull UpgradeManager u, @NonNull IUpgradeable upgradeable) {
        this.upgradeManager = u;
        this.upgradeable = upgradeable;
        this.upgradeState = UPGRADE_STATE_UNPENDING;
    }

    private void setUpgradeState(int state) {
        upgradeState = state;
        uiHandler.obtainMessage(WHAT_UPGRADE_STATE_CHANGED, state, 0).sendToTarget();
    }

    private void setUpgradeProgress(int progressValue) {
        // Values outside 0 to 10000 or equal to the current one post nothing; for example 2500
        // posts a quarter done, while 12000 or a repeated 2500 is ignored.
        if (progressValue != progress && progressValue >= 0 && progressValue <= UPGRADE_PROGRESS_MAX) {
            progress = progressValue;
            uiHandler.obtainMessage(WHAT_UPGRADE_PROGRESS_UPDATED, progress, 0).sendToTarget();
        }
    }

    @Override
    public IUpgradeable getUpgradeable() {
        return upgradeable;
    }

    @Override
    public String getTargetVersionName() {
        return upgradeable.getTargetVersion();
    }

    @Override
    public int getUpgradeState() {
        return upgradeState;
    }

    @Override
    public int getUpgradeProgress() {
        return progress;
    }

    @Override
    public void registerUpgradeListener(IUpgradeListener l) {
        listeners.add(l);
    }

    @Override
    public void unregisterUpgradeListener(IUpgradeListener l) {
        listeners.remove(l);
    }

    @Override
    public boolean pending() {
        boolean result = true;
        // A running upgrader, or one the manager refuses, is not pended, and false is returned.
        if (getUpgradeState() == UPGRADE_STATE_UPGRADING || !upgradeManager.schedule(this)) {
            result = false;
        } else {
            // schedule may already have started this upgrader if the slot was free, leaving it
            // upgrading; marking it pending then would overwrite that state.
            if (getUpgradeState() != UPGRADE_STATE_UPGRADING) {
                setUpgradeState(UPGRADE_STATE_PENDING);
            }
        }
        return result;
    }

    public void upgrade() {
        setUpgradeState(UPGRADE_STATE_UPGRADING);
        // Progress starts at 0, so a first run posts no progress message; a rerun after reaching,
        // say, 5000 posts a reset to 0.
        setUpgradeProgress(0);
        upgradeable.startUpgrade(upgradeStater);
    }

    /**
     * Equality and hash follow the target only, which the manager's queue and slot comparisons
     * rely on to reject a second job for the same target.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Upgrader upgrader = (Upgrader) o;

        return upgradeable.equals(upgrader.upgradeable);

    }

    @Override
    public int hashCode() {
        return upgradeable.hashCode();
    }

    @Override
    public void cancel() {
        boolean cancelled;
        synchronized (this) {
            cancelled = getUpgradeState() == UPGRADE_STATE_UPGRADING;
            if (cancelled) {
                // Drops progress updates still queued for the main thread, so listeners see none
                // after the cancel state.
                uiHandler.removeMessages(WHAT_UPGRADE_PROGRESS_UPDATED);
                setUpgradeState(UPGRADE_STATE_CANCEL);
            }
        }
        if (cancelled) {
            // The target's cancelUpgrade runs outside the lock and after the state is already
            // cancel, so any callbacks it triggers now are ignored.
            upgradeable.cancelUpgrade();
        }
    }
}
