/*
 * Requests the box's identification code and delivers it as a String. execute writes the order's
 * first packet. Each validated reply is matched against the 110D01 success prefix and the 110D03
 * error prefix. Any other reply makes the callback write the next remaining packet, or report
 * error 10 once none remain. A failed write that is retried once gives error 8. A timeout calls
 * onComplete and logs the order name.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 获取身份识别码指令
 *
 */
public class GetBoxTokenCommand extends BaseCommand {
  private final static String logTag = SendMedPlanOrderCommand.class.getSimpleName();

  private UUID writeUuid = DingOrderSupport.WRITE_UUID;
  /**
   * Packets not yet written. The callback uses up one per reply that is neither a token nor a
   * token error.
   */
  private ArrayList<byte[]> pendingPackets = new ArrayList<>();

  @Override public void execute(BLEManager manager) {
    super.execute(manager);
    sendNextPacket();
  }

  private void sendNextPacket() {
    pendingPackets.clear();
    pendingPackets.addAll(this.order.getPackets());
    sendPacket(pendingPackets.remove(0));
  }

  private void sendPacket(byte[] packet) {
    if (!getBleManager().writeOrder(writeUuid, packet, this.callBack)) {
      // Retries the same packet once before reporting error 8 and finishing.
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
        Log.d(logTag, "onStart: 正在发送命令" + order.getName());
      }

      @Override public void onOrderResponse(int status, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(writeUuid)) {
          Log.d(logTag, "onWrite: 成功写入");
        }
      }

      @Override public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())) {
          String dataStr = BLETools.bytesToHexString(characteristic.getValue());
          Log.d(logTag, "onChange: " + dataStr);
          if (validateResponse(order.getCode(), dataStr)) {

            if (isTokenResponse(dataStr)) {
              getListener().onSuccess(parseToken(dataStr));
              finish();
            } else if (isTokenError(dataStr)) {
              getListener().onError(6);
              finish();
            } else if (!pendingPackets.isEmpty()) {
              sendPacket(pendingPackets.remove(0));
            } else {
              getListener().onError(10);
              finish();
            }
          }
        }
      }
    };
  }

  public boolean isTokenResponse(String response) {
    return (!TextUtils.isEmpty(response) && (response.startsWith("110D01") || (response.startsWith("110d01"))));
  }

  public boolean isTokenError(String response) {
    return (response.startsWith("110D03") || (response.startsWith("110d03")));
  }

  /**
   * 取响应末尾（去掉最后一个字节）的8个字节并转换为识别码
   */
  public String parseToken(String data) {
    // Takes the 16 hex characters that end two characters before the end. For a 26-character
    // reply, that is characters 8 to 24. A non-empty reply shorter than 18 characters would throw,
    // and an empty one yields "".
    return !TextUtils.isEmpty(data) ? BLETools.hexToString(data.substring(data.length() - 18, data.length() - 2)) : "";
  }

  /**
   * Protected no-argument constructor that passes a null listener and a null order to the base
   * class.
   */
  protected GetBoxTokenCommand() {
    super(null, null);
  }
}
