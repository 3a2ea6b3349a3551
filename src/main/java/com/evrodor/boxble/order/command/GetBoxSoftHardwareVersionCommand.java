/*
 * Asks the box for its version and reports it as an int pair of major and minor numbers. execute
 * writes the order's first packet. Each validated reply is tested with isVersionResponse, and when
 * it does not match, the next packet left in pendingPackets is written instead, so the order
 * advances one packet per unmatched reply. When no packets remain, error 5 ends the command. A
 * failed write that is retried once gives error 8. A timeout calls onComplete and logs the order
 * name.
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
 * 获取药盒软硬件版
 */
public class GetBoxSoftHardwareVersionCommand extends BaseCommand {
  private static final String logTag = GetBoxSoftHardwareVersionCommand.class.getSimpleName();
  private UUID writeUuid = DingOrderSupport.WRITE_UUID;
  /**
   * Holds the packets not yet written. sendNextPacket refills it and takes the first, and the
   * callback takes the rest, one per unmatched reply.
   */
  private ArrayList<byte[]> pendingPackets = new ArrayList<>();


  public GetBoxSoftHardwareVersionCommand(CommandListener<int[]> listener) {
    super(listener, DingOrderSupport.getVersionOrder());

  }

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
          String dataStr = BLETools.bytesToHexString(characteristic.getValue());
          Log.d(logTag, "onWrite: 成功写入:" + dataStr);
        }
      }

      @Override public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())) {
          String dataStr = BLETools.bytesToHexString(characteristic.getValue());
          Log.d(logTag, "onChange: " + dataStr);

          if (validateResponse(order.getCode(), dataStr)) {
            if (isVersionResponse(dataStr)) {
              getListener().onSuccess(parseVersion(dataStr));
              finish();
            } else if (!pendingPackets.isEmpty()) {
              sendPacket(pendingPackets.remove(0));
            } else {
              getListener().onError(5);// 版本信息获取失败
              finish();
            }
          }
        }
      }
    };
  }

  public boolean isVersionResponse(String response) {
    boolean flag = false;
    // A null or empty reply gives false, and so does any reply that does not start with 1110.
    if (!TextUtils.isEmpty(response) && response.startsWith("1110")) {
      // 排除长度为8且第3个字节为03的响应
      if (response.length() == 8 && response.substring(4, 6).toLowerCase().equals("03")) {
        flag = false;
      } else {
        flag = true;
      }
    }
    return flag;
  }

  /**
   * 解析版本号：取倒数第3个字节和倒数第2个字节，按十六进制转换
   */
  public int[] parseVersion(String data) {
    int[] versionGroup = null;

    if (!TextUtils.isEmpty(data)) {
      // Example: for 11100001020A, characters 6 to 8 give "01" and 8 to 10 give "02", so the
      // result is {1, 2}. Input shorter than 6 characters would throw.
      int majorVersion = Integer.parseInt(data.substring(data.length() - 6, data.length() - 4), 16);
      int minorVersion = Integer.parseInt(data.substring(data.length() - 4, data.length() - 2), 16);
      versionGroup = new int[] { majorVersion, minorVersion };
    }
    return versionGroup;
  }
}
