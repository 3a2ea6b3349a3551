/*
 * Process-wide singleton holding the IBleProcessor passed to init and a map from device id to
 * BleConnector. init may run only once, and registerBleDevice requires it. Registration builds a
 * BleConnector from the processor's protocol factory and connect matcher for that device, attaches
 * it to the device and stores it by device id. getInstance exposes only the IBleConnectionManager
 * view, while package code uses asBleLib to reach the processor.
 */
package com.jalrafen.lib.ble;

import android.content.Context;
import android.support.annotation.NonNull;

import com.jalrafen.lib.ble.cache.ConnectionCacher;
import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.protocol.IProcessorFactory;
import com.jalrafen.lib.ble.utils.BleLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * BLE 设备连接管理者，此类为整个 BLE 框架的库入口。
 */
public class BleLib implements BleConnector.IInnerStateChangedListener, IBleConnectionManager {
    /**
     * Created eagerly when the class loads, so both accessors always return the same object.
     */
    private static BleLib INSTANCE = new BleLib();

    private Map<String, BleConnector> connections = new HashMap<>();

    private IBleProcessor bleProcessor;

    public static IBleConnectionManager getInstance() {
        return INSTANCE;
    }

    static BleLib asBleLib() {
        return INSTANCE;
    }

    /**
     * 检查此管理中心中是否包含此 deviceId 指定的设备 Connector。
     *
     * @param deviceId 设备 Id。
     * @return 如果此管理者中已经有此 Connector 则返回 true，反之返回 false。
     */
    public boolean contains(String deviceId) {
        return connections.containsKey(deviceId);
    }

    /**
     * 初始化连接管理中心
     *
     * @param context      上下文。
     * @param bleProcessor 处理器
     * @param logger       日志接口实现
     */
    @Override
    public void init(Context context, @NonNull IBleProcessor bleProcessor, BleLogger.ILogger logger) {
        // A non-null processor is what marks the library as initialised; a second call throws
        // instead of replacing it.
        if (this.bleProcessor != null) {
            throw new IllegalStateException("Should call init method only once.");
        }
        this.bleProcessor = bleProcessor;
        BleLogger.setLogger(logger);
        ConnectionCacher.init(context);
    }

    private IBleConnector newConnector(Context context, IBleDevice device, IProcessorFactory processorFactory,
                                       BleConnector.IConnectMatcher scanToConnectProcessor) {
        return new BleConnector(context, device, processorFactory, scanToConnectProcessor);
    }

    @Override
    public void onInnerStateChanged(BleConnector connector, int originState, int newState) {

    }

    IBleProcessor getBleProcessor() {
        return bleProcessor;
    }

    /**
     * 注册设备到连接管理中心，用于使用 {@link IBleConnector} 中的方法对设备进行连接、断开等操作。
     *
     * @param context 上下文。
     * @param device  设备。
     */
    @Override
    public void registerBleDevice(Context context, IBleDevice device) {
        if (bleProcessor == null) {
            throw new IllegalStateException("Should call init method firstly.");
        }
        // The factory and matcher are requested per device, so different devices can get different
        // protocols.
        IBleConnector connector = newConnector(context, device, bleProcessor.getProtocolProcessorFactory(device), bleProcessor.getConnectMatcher(device));
        device.setConnector(connector);
        // The cast holds because newConnector always builds a BleConnector; a device with an id
        // that is already present replaces the earlier connector.
        connections.put(device.getDeviceId(), (BleConnector) connector);
    }

    /**
     * 取消注册设备（当前为空实现）。
     */
    public void unregisterBleDevice(Context context, IBleDevice device) {

    }

    /**
     * 获取设备的默认 Connector 对象
     */
    public IBleConnector getConnector(IBleDevice device) {
        // Returns null for a device that was never registered.
        return connections.get(device.getDeviceId());
    }
}
