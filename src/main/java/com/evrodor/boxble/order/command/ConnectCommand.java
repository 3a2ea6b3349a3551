/*
 * Connects to a BLE device by name and address and reports whether it exposes the service at
 * DingOrderSupport.SERVICE_UUID. It sends no order, so it passes a null order to the base class
 * and returns no OrderCallBack. Every path that reports to the listener also calls finishConnect,
 * which cancels the base timer and clears the manager's connect callback.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.ConnectCallBack;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;

import java.util.List;

public class ConnectCommand extends BaseCommand {


    String address;
    String deviceName;

    public ConnectCommand(@NonNull String address, @NonNull String deviceName, CommandListener<String> listener) {
        super(listener, null);
        this.address = address;
        this.deviceName = deviceName;
        // The timeout is 6 × 15 × 1000 = 90,000, in the unit that setTimeout takes.
        setTimeout(6 * 15 * 1000);
    }

    @Override
    public void execute(BLEManager manager) {
        super.execute(manager);
        // If connect returns false, error 1001 is reported at once. This is the same code a
        // failed-connection callback reports.
        if (!getBleManager().connect(deviceName, address, new ConnectCallBack() {
            @Override
            public void onConnected() {
                // Connection and disconnection only log. The result is decided later, at service
                // discovery.
                Log.d("ConnectCommand", "onConnectSuccess: ");
            }

            @Override
            public void onDisconnected() {
                Log.d("ConnectCommand", "onConnectting: ");
            }

            @Override
            public void onConnectFailed() {
                getListener().onError(1001);
                finishConnect();
            }

            @Override
            public void onServicesDiscovered(List<BluetoothGattService> services) {
                // Discovery ends the command either way. It calls onSuccess with an empty string
                // if the service is present, otherwise error 1003, the same code a connect timeout
                // reports.
                if (getBleManager().hasService(DingOrderSupport.SERVICE_UUID)) {
                    getListener().onSuccess("");
                } else {
                    getListener().onError(1003);
                }
                finishConnect();
            }

            @Override
            public void onConnectTimeout() {
                getListener().onError(1003);
                finishConnect();
            }
        })) {
            getListener().onError(1001);
            finishConnect();
        }
    }

    /**
     * Cleanup shared by every terminal path, so the timer stops and the manager no longer holds
     * this command's callback.
     */
    private void finishConnect() {
        cancelTimer();
        getBleManager().clearConnectCallBack();
    }

    @Override
    public OrderCallBack createCallBack() {
        // Returns null because connection results arrive through the ConnectCallBack, not through
        // an order callback.
        return null;
    }
}
