/*
 * Sends the order that plays a chosen audio and reports a Boolean result. execute writes the
 * order's first packet and tries one failed write again before reporting error 8. The callback
 * validates each reply against the order code and ends the command on the first validated one. A
 * timeout calls onComplete only.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 播放指定的音频指令
 *
 */
public class PlayAudioOrderCommand extends BaseCommand {
  private static final String logTag = PlayAudioOrderCommand.class.getSimpleName();
  private UUID writeUuid = DingOrderSupport.WRITE_UUID;
  /**
   * Refilled from the order on each execute. Only its first packet is written by this class.
   */
  private ArrayList<byte[]> pendingPackets = new ArrayList<byte[]>();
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
    // A single false from writeOrder triggers one more attempt with the same packet before the
    // command fails.
    if(!getBleManager().writeOrder(writeUuid, packet, this.callBack)){
      if(!getBleManager().writeOrder(writeUuid, packet, this.callBack)){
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
        if(characteristic.getUuid().equals(writeUuid)){
          String dataStr = BLETools.bytesToHexString(characteristic.getValue());
          Log.d(logTag, "onWrite: 成功写入：" + dataStr);
        }
      }

      @Override public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
        if(characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())){
          String dataStr = BLETools.bytesToHexString(characteristic.getValue());
          Log.d(logTag, "onChange: " + dataStr);
          if(validateResponse(order.getCode(), dataStr)){
            // Example: 111301... succeeds and 111303... gives error 6. Any other reply, with or
            // without the 1113 prefix, gives error 0, so only a play result can produce success or
            // error 6.
            if(isAudioResponse(dataStr)){
              if(isPlayOkResult(dataStr)){
                getListener().onSuccess(true);
              } else if (isPlayFailResult(dataStr)) {
                getListener().onError(6);
              } else {
                getListener().onError(0);
              }
              finish();
            } else {
              getListener().onError(0);
              finish();
            }
          }
        }
      }
    };
  }
  /**
   * 判断响应是否以1113开头
   */
  private boolean isAudioResponse(String response){
    // All-digit prefix, so no upper- or lower-case variant is needed.
    return response.startsWith("1113");
  }
  private boolean isPlayOkResult(String response){
    return response.startsWith("111301");
  }
  private boolean isPlayFailResult(String response){
    return response.startsWith("111303");
  }

  /**
   * Protected no-argument constructor that passes a null listener and a null order to the base
   * class.
   */
  protected PlayAudioOrderCommand() {
    super(null, null);
  }
}
