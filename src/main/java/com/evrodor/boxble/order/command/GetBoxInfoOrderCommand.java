/*
 * Requests box info with the order from DingOrderSupport and delivers a DingBoxInfo that holds
 * firmware and hardware version strings. execute passes the manager to the base class and writes
 * the first packet. The callback validates each reply against the order code and parses it once,
 * so the first validated reply always ends the command with success or with error 10. A second
 * failed write gives error 8. A timeout only calls onComplete.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.modle.DingBoxInfo;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 获取药盒信息
 */
public class GetBoxInfoOrderCommand extends BaseCommand {
  private static final String logTag = GetBoxInfoOrderCommand.class.getSimpleName();
  private UUID writeUuid = DingOrderSupport.WRITE_UUID;
  private ArrayList<byte[]> pendingPackets = new ArrayList<>();
  /**
   * 获取药盒信息
   *
   * @param listener 监听
   */
  public GetBoxInfoOrderCommand(CommandListener<DingBoxInfo> listener) {
    super(listener, DingOrderSupport.getBoxInfoOrder());
  }
  @Override public void execute(BLEManager manager) {
    super.execute(manager);
    sendNextPacket();
  }
  private void sendNextPacket(){
    pendingPackets.clear();
    pendingPackets.addAll(this.order.getPackets());
    sendPacket(pendingPackets.remove(0));
  }
  private void sendPacket(byte[] packet){
    if (!getBleManager().writeOrder(writeUuid, packet, this.callBack)) {
      // The same packet is tried again once, because a single false from writeOrder is not treated
      // as final.
      if (!getBleManager().writeOrder(writeUuid, packet, this.callBack)) {
        getListener().onError(8);
        finish();
      }
    }
  }

  @Override public OrderCallBack createCallBack() {
    return new OrderCallBack(order.getCode()) {

      @Override public void onOrderTimeout() {
        getListener().onComplete();
      }

      @Override public void onOrderResponse(int status, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(writeUuid)) {
          String dataStr = BLETools.bytesToHexString(characteristic.getValue());
          Log.d(logTag, "onWrite: 成功写入:" + dataStr);
        }
      }

      @Override public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())) {
          String dataStr = BLETools.bytesToHexString(characteristic.getValue());
          Log.d(logTag, "onChange: " + dataStr);
          if (validateResponse(order.getCode(), dataStr)) {
            // Any validated reply ends the command here, even one of the wrong shape, which
            // parseBoxInfo reports as null.
            DingBoxInfo boxInfo = parseBoxInfo(dataStr);
            if(boxInfo == null){
              getListener().onError(10);
            }else {
              getListener().onSuccess(boxInfo);
            }
            finish();
          }
        }
      }
    };
  }
  /**
   * 解析药盒信息：响应以1102开头且长度为12时，第4个字节为固件版本号，第5个字节为硬件版本号
   *
   * @param response 响应数据
   */
  private DingBoxInfo parseBoxInfo(String response){
    DingBoxInfo boxInfo = null;
    // Example: 110200010203 has 12 characters, so the firmware version is "01" from characters 6
    // to 8 and the hardware version is "02" from 8 to 10. The last byte is not read. Both versions
    // stay two-digit hex strings rather than numbers.
    if(response.length() == 12 && response.startsWith("1102")){
      String firmwareVer = response.substring(6, 8);
      String hardWareVersion = response.substring(8, 10);
      boxInfo = new DingBoxInfo();
      boxInfo.setFirmwareVersion(firmwareVer);
      boxInfo.setHardwareVersion(hardWareVersion);
    }
    return boxInfo;
  }
}
