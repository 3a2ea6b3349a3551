/*
 * Sends the find-box order from DingOrderSupport over the write UUID and turns the box's reply
 * into a Boolean result. execute passes the manager to the base class and writes the order's first
 * packet. The callback from createCallBack checks each reply with validateResponse against the
 * order code and then sorts it by its hex prefix. A timeout only calls onComplete.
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
 * 查找药盒指令
 *
 */
public class FindBoxOrderCommand extends BaseCommand {
  private static final String logTag = FindBoxOrderCommand.class.getSimpleName();
  private UUID writeUuid = DingOrderSupport.WRITE_UUID;
  private ArrayList<byte[]> pendingPackets = new ArrayList<>();
  public FindBoxOrderCommand(CommandListener<Boolean> listener) {
    super(listener, DingOrderSupport.getFindBoxOrder());
  }

  @Override public void execute(BLEManager manager) {
    super.execute(manager);
    sendNextPacket();
  }

  /**
   * Reloads the whole packet list on each call, so it always starts from the order's first packet.
   */
  private void sendNextPacket(){
    pendingPackets.clear();
    pendingPackets.addAll(this.order.getPackets());
    sendPacket(pendingPackets.remove(0));
  }

  private void sendPacket(byte[] packet){
    // A false from writeOrder is retried once with the same packet. Only a second false reports
    // error 8 and finishes.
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
            // A validated reply without the 110e prefix falls through with no listener call, so
            // the command keeps waiting for another reply or the timeout.
            if(isAckResponse(dataStr)){
              // Example: 110e01... gives success and 110e03... gives error 6. Any other 110e
              // reply, such as 110e02..., gives error 10. Each of these ends the command.
              if(isFoundResult(dataStr)){
                getListener().onSuccess(true);
              }else if(isFailResult(dataStr)){
                getListener().onError(6);
              }else {
                getListener().onError(10);
              }
              finish();
            }
          }
        }
      }
    };
  }
  private boolean isAckResponse(String response){
    // Both cases are accepted, so the check holds whether bytesToHexString produces upper- or
    // lower-case hex digits.
    return response.startsWith("110e") || response.startsWith("110E");
  }
  private boolean isFoundResult(String response){
    return response.startsWith("110e01") | response.startsWith("110E01");
  }
  private boolean isFailResult(String response){
    return response.startsWith("110e03") | response.startsWith("110E03");
  }
}
