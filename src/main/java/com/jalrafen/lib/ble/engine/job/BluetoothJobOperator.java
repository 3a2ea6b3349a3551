/*
 * Runs GATT jobs one at a time on the main looper: requests become jobs, are posted to a handler
 * and queued, then go to a JobWorker whose GATT callbacks decide when the current job ends.
 * workingJob marks the job in flight, and next() posts at most one pending work message; every
 * finished, failed or unfinished step calls next() so the queue keeps draining. A job that fails
 * or is not yet done is queued again with a higher retry count until canRetry refuses, and then
 * the listener gets onJobScheduleError. onDisconnected drops all queued work and the worker.
 */
package com.jalrafen.lib.ble.engine.job;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrafen.lib.ble.throwable.DoneWriteNoResponseThrowable;
import com.jalrafen.lib.ble.throwable.exception.OfferJobQueueException;
import com.jalrafen.lib.ble.throwable.exception.RetryFailException;
import com.jalrafen.lib.ble.utils.BleLogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothJobOperator {

    private static final String TAG = BluetoothJobOperator.class.getSimpleName();

    private static final int WHAT_SCHEDULE_JOB = 1;
    private static final int WHAT_WORK = 2;

    private BluetoothGatt gatt;
    private Queue<IJob> jobQueue;
    private IJob workingJob;
    private JobWorker worker;
    private IJobScheduleListener listener;

    /**
     * Bound to the main looper, so queueing and starting work run in order on that thread; any
     * other message kind falls through to the default dispatch.
     */
    private Handler workerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SCHEDULE_JOB:
                    IJob job = (IJob) msg.obj;
                    // When offer fails, the same message is sent again after 1000 ms times the
                    // retry count, so the first retry waits 1000 ms and the second 2000 ms. Once
                    // canRetry refuses, the task ends with OfferJobQueueException.
                    if (!jobQueue.offer(job)) {
                        BleLogger.e(TAG, "job queue offer fail... size: " + jobQueue.size() + " | job: " + job);
                        job.increaseRetryCount();
                        if (job.canRetry()) {
                            sendMessageDelayed(msg, 1000 * job.getRetryCount());
                            BleLogger.i(TAG, "job queue offer fail... and rePending again | job: " + job);
                        } else {
                            if (listener != null) {
                                listener.onJobScheduleError(job.getId(), new OfferJobQueueException());
                            }
                        }
                    }

                    // A null workingJob means nothing is in flight, so the new job starts at once;
                    // otherwise it waits until the current job's callback calls next().
                    if (workingJob == null) {
                        next();
                    }
                    break;

                case WHAT_WORK:
                    // An empty queue leaves workingJob null, and that is what lets the next
                    // scheduled job wake the worker.
                    workingJob = jobQueue.poll();
                    if (workingJob == null) {
                        BleLogger.i(TAG, "No working job, sleep...");
                        break;
                    }

                    boolean success = false;

                    try {
                        success = worker.work(workingJob);
                    } catch (Exception e) {
                        BleLogger.e(TAG, "work job exception: " + e.getMessage() + " | job: " + workingJob);
                        e.printStackTrace();
                    } catch (DoneWriteNoResponseThrowable throwable) {
                        BleLogger.i(TAG, "write no response job done.");
                        // consider it done
                        success = true;
                        next();
                    } catch (Throwable e) {
                        BleLogger.e(TAG, e.getMessage());
                        e.printStackTrace();
                    }

                    // A false result or an exception puts the job back in the queue with one more
                    // retry and moves on, so one failing job does not stall the queue.
                    if (!success && workingJob != null) {
                        rePending(workingJob);
                        next();
                    }


                    break;

                default:
                    super.dispatchMessage(msg);
            }
        }
    };

    public BluetoothJobOperator(BluetoothGatt gatt, IJobScheduleListener listener) {
        this.jobQueue = new LinkedList<>();
        this.workingJob = null;

        this.gatt = gatt;
        this.worker = new JobWorker(gatt);
        this.listener = listener;
    }

    public void schedule(IJob job) {
        pending(job);
    }

    /**
     * With no gatt nothing is queued and the listener is never called; an unknown service still
     * leads to a job built with a null characteristic.
     */
    public void read(long taskId, String serviceUUID, String characteristicUUID) {

        if (gatt == null) {
            BleLogger.e(TAG, "read value gatt is null");
        } else {
            BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUUID));
            if (gattService == null) {
                BleLogger.e(TAG, "read value BluetoothGattService is null");
            }

            read(taskId, gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristicUUID)));
        }
    }

    public void read(long taskId, BluetoothGattCharacteristic characteristic) {
        if (gatt == null) {
            BleLogger.e(TAG, "read value gatt is null");
        } else {
            if (characteristic == null) {
                BleLogger.e(TAG, "read value characteristic is null");
            }

            // If newJob returns null, pending only logs it, since there is no id to report.
            pending(ReadJob.newJob(taskId, characteristic, characteristic == null ? null : characteristic.getValue()));
        }
    }

    public void write(long taskId, String serviceUUID, String characteristicUUID, byte[] value, int writeType) {

        if (gatt == null) {
            BleLogger.e(TAG, "write value gatt is null");
        } else {
            BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUUID));
            if (gattService == null) {
                BleLogger.e(TAG, "write value BluetoothGattService is null");
            }

            BluetoothGattCharacteristic characteristic = gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristicUUID));
            write(taskId, characteristic, value, writeType);
        }
    }

    public void write(long taskId, BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (gatt == null) {
            BleLogger.e(TAG, "write value gatt is null");
        } else {
            if (characteristic == null) {
                BleLogger.e(TAG, "write value characteristic is null");
            }

            pending(WriteJob.newJob(taskId, writeType, characteristic, value));
        }
    }

    public void write(long taskId, BluetoothGattCharacteristic characteristic, byte[] value) {
        write(taskId, characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void write(long taskId, BluetoothGattDescriptor descriptor) {
        if (gatt == null) {
            BleLogger.e(TAG, "write value gatt is null");
        } else {
            if (descriptor == null) {
                BleLogger.e(TAG, "write value descriptor is null");
            }

            pending(WriteJob.newJob(taskId, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, descriptor, descriptor == null ? null : descriptor.getValue()));
        }
    }

    /**
     * Builds the job without queueing it, so the caller decides when it runs; returns null when
     * there is no gatt.
     */
    public IWriteJob newWriteJob(long taskId, String serviceUUID, String characteristicUUID, byte[] value, int writeType) {
        IWriteJob job;
        if (gatt == null) {
            BleLogger.e(TAG, "write value gatt is null");
            job = null;
        } else {
            BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUUID));
            if (gattService == null) {
                BleLogger.e(TAG, "write value BluetoothGattService is null");
            }

            BluetoothGattCharacteristic characteristic = gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristicUUID));
            job = WriteJob.newJob(taskId, writeType, characteristic, value);
        }

        return job;
    }

    /**
     * A null job, or one whose retries are spent, is refused, and only a non-null one reports
     * RetryFailException. An accepted job is posted rather than queued directly, so queueing
     * always happens on the handler's thread.
     */
    private boolean pending(IJob job) {
        if (job == null || !job.canRetry()) {
            BleLogger.e(TAG, "schedule job error: " + job);

            if (listener != null && job != null) {
                listener.onJobScheduleError(job.getId(), new RetryFailException());
            }

            return false;
        } else {
            BleLogger.i(TAG, "schedule job: " + job);
            workerHandler.sendMessage(Message.obtain(workerHandler, WHAT_SCHEDULE_JOB, job));
            return true;
        }
    }

    /**
     * The count rises before the check. Starting from 0, a BatchJob that fails reaches counts 1
     * and 2 and is queued again; the third failure makes the count 3, canRetry turns false, and
     * the task ends with RetryFailException.
     */
    private void rePending(IJob job) {
        BleLogger.i(TAG, "repend job" + job);
        job.increaseRetryCount();
        pending(job);
    }

    /**
     * Posts nothing if a work message is already pending, so several triggers in one burst still
     * start only one job.
     */
    private void next() {
        if (!workerHandler.hasMessages(WHAT_WORK)) {
            workerHandler.sendEmptyMessage(WHAT_WORK);
            BleLogger.i(TAG, "try to wakeup for work... + job queue size: " + jobQueue.size());
        }
    }

    /**
     * Passes the worker's id on only when the status is success and the worker reports the job
     * done; otherwise it queues the job again and returns -1 so the engine does not finish the
     * task. Any id other than -1 also triggers next().
     */
    public long onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        long id = worker.onCharacteristicRead(gatt, characteristic, status);
        if (id != -1) {
            if (status != BluetoothGatt.GATT_SUCCESS || !worker.isDone()) {
                rePending(workingJob);
                id = -1;
            }
            next();
        }

        return id;

    }

    /**
     * Same rule as a read: an unsuccessful or unfinished write queues the job again and hides its
     * id from the engine.
     */
    public long onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        long id = worker.onCharacteristicWrite(gatt, characteristic, status);
        if (id != -1) {
            if (status != BluetoothGatt.GATT_SUCCESS || !worker.isDone()) {
                rePending(workingJob);
                id = -1;
            }
            next();
        }

        return id;
    }

    public long onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        long id = worker.onDescriptorWrite(gatt, descriptor, status);
        if (id != -1) {
            if (status != BluetoothGatt.GATT_SUCCESS || !worker.isDone()) {
                rePending(workingJob);
                id = -1;
            }
            next();
        }

        return id;
    }

    public long onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        long id = worker.onDescriptorRead(bluetoothGatt, bluetoothGattDescriptor, status);
        if (id != -1) {
            if (status != BluetoothGatt.GATT_SUCCESS || !worker.isDone()) {
                rePending(workingJob);
                id = -1;
            }
            next();
        }

        return id;
    }

    /**
     * Removes every pending message, including delayed offer retries, then empties the queue and
     * stops the worker; queued jobs end without any listener call.
     */
    public void onDisconnected() {
        workerHandler.removeCallbacksAndMessages(null);

        jobQueue.clear();
        this.gatt = null;
        this.workingJob = null;
        this.worker.stop();
        this.worker = null;
    }

    /**
     * Called when a job can no longer be scheduled; BleEngine turns it into onFailure on the
     * task's listener.
     */
    public interface IJobScheduleListener {
        void onJobScheduleError(long id, Exception e);
    }
}
