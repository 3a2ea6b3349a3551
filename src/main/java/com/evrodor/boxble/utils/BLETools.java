/*
 * Stateless static helpers for byte-level messages: hex text to and from byte arrays,
 * little-endian int packing, character-to-hex mapping, modulo-256 checksums over hex text, and
 * whole-file reading. The int and character conversions are built on the hex pair. hexToInt
 * decodes through hexStringToBytes then bytesToInt, and stringToHex encodes each character through
 * intToBytes then bytesToHexString.
 */
package com.evrodor.boxble.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class BLETools {
  private static final String TAG = BLETools.class.getSimpleName();

  //---[transfer hex string to byte[]]----//
  public static byte[] hexStringToBytes(String hexString) throws NumberFormatException{
    // Reads two characters per byte, so a trailing odd character is dropped: "0A1" gives {10}. A
    // non-hex pair throws NumberFormatException.
    int length = hexString.length()/2;
    char[] hexChars = hexString.toCharArray();
    String[] hexTransfers = new String[length];
    byte[] ret = new byte[length];

    int index = 0;
    for (int i = 0; i < length; i++) {
      hexTransfers[i] = "" + hexChars[index] + hexChars[index + 1];
      ret[i] = (byte) Integer.parseInt(hexTransfers[i], 16);
      index = index + 2;
    }
    return ret;
  }

  //---[transfer byte[] to hex string]---//
  public static String bytesToHexString(byte[] bytes){
    String ret = "";
    for(byte b : bytes){
      String hex = Integer.toHexString(b & 0xFF); // adding 0xFF to get rid of F value
      if(hex.length() == 1){
        hex = '0' + hex;
      }
      ret += hex;
    }
    return ret;
  }

  public static byte[] maskBytes(byte[] data){
    for (int i = 0; i < data.length; i++){
      data[i] = (byte)(data[i] & 0xff);
    }
    return data;
  }


  //---[add some bytes' hex value ]---//
  public static String sumHexValues(String ... hexValues){
      // Adds up each argument's own byte sum from hexChecksum, then keeps the low byte as
      // uppercase text: ("FF", "02") gives 255 + 2 = 257, so "01". An empty argument yields ""
      // from hexChecksum, which parseInt rejects.
      int sumValue = 0;
      String hex = "";
      for(String hs : hexValues){
          String hexValue = hexChecksum(hs);
          sumValue += Integer.parseInt(hexValue, 16);
      }

      if(sumValue >= 256){
          sumValue = sumValue % 256;
      }
      hex = Integer.toHexString(sumValue).toUpperCase();

      if(hex.length() == 1){
          hex = "0" + hex;
      }
      return hex;
  }

  public static String hexChecksum(String hexString) {
    if (TextUtils.isEmpty(hexString)) {
      return "";
    }
    int checksum = 0;
    int length = hexString.length();
    // Needs an even length or substring throws; "0A0B" sums 10 + 11 = 21 and returns lowercase
    // "15".
    for (int i = 0; i < length; i += 2) {
      String val = hexString.substring(i, i + 2);
      checksum += Integer.parseInt(val, 16);// 加和
    }
    String result = Integer.toHexString(checksum % 256);
    if (result.length() < 2){
      result = "0" + result;
    }
    return result;
  }


  //read file content to byte[]
  public static byte[] readFile(String filePath){
    File file = new File(filePath);
    long size = file.length();
    if(size > Integer.MAX_VALUE)return null;
    byte[] data = null;
    FileInputStream fis = null;
    int contentLength = (int)size;
    try {
      fis = new FileInputStream(file);
      data = new byte[contentLength];
      int offset = 0;
      // read can return fewer bytes than asked, so the loop keeps filling the rest until the
      // buffer is full or read returns -1.
      for(int readLength = 0; offset < data.length
              && (readLength = fis.read(data, offset, data.length - offset)) >= 0 ;offset += readLength);

      if (offset != data.length)
        throw new IOException("Could not completely read file " + file.getName());


    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
      data = null;
    } finally {
    	  if (fis != null)
    	     try {
    	    	 fis.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} 
    }
    // Returns null if the file cannot be opened or cannot be read completely.
    return data;
  }

  /**
   * Little-endian: (0x1234, 2) gives {0x34, 0x12}. Any len other than 1 or 2 writes four bytes, so
   * it must be at least 4; any extra bytes stay 0.
   */
  public static byte[] intToBytes(int value,int len){
    byte ret[] = null;
    if(len == 1){
      ret  = new byte[len];
      ret[0] = (byte)(value & 0xFF);
    }
    else if(len == 2){
      ret  = new byte[len];
      ret[0] = (byte)(value & 0xFF);
      ret[1] = (byte)((value & 0xFF00)>>8);
    }
    else{
      ret  = new byte[len];
      ret[0] = (byte)(value & 0xFF);
      ret[1] = (byte)((value & 0xFF00)>>8);
      ret[2] = (byte)((value & 0xFF0000)>>16);
      ret[3] = (byte)((value & 0xFF000000)>>24);
    }
    return ret;
  }

  /**
   * Little-endian, with each byte masked so sign bits don't spread: {0x34, 0x12} gives 4660.
   * Lengths other than 1, 2 and 4 return 0.
   */
  public static int bytesToInt(byte[] values){
    int ret = 0;
    if(values.length == 1){
      ret = values[0];
      ret &= 0xFF;
    }
    else if (values.length == 2){
      ret = (values[0]&0xFF);
      ret |= ((values[1] << 8) & 0xFF00);
    }
    else if(values.length == 4){
      ret = (values[0]&0xFF);
      ret |= ((values[1] << 8) & 0xFF00);
      ret |= ((values[2] << 16) & 0xFF0000);
      ret |= ((values[3] << 24) & 0xFF000000);
    }
    return ret;
  }

  public static byte[] concatBytes(byte[] ... values){
    // Grows a copy of the first array, so no input array is changed; at least one array is
    // required or values[0] throws.
    byte[] ret = values[0];
    int length = values[0].length;
    for (int i = 1; i < values.length; i++){
      length += values[i].length;
    }
    ret = Arrays.copyOf(ret,length);
    int offset = values[0].length;
    for (int i = 1; i < values.length; i++){
      System.arraycopy(values[i],0,ret,offset,values[i].length);
      offset += values[i].length;
    }
    return ret;
  }

  public static int firstByteOf(String in){
    return in.getBytes()[0];
  }

  public static char intToChar(int in){
    return (char)in;
  }

  public static String hexToString(String in){
    // Each hex pair becomes one character with that code: "4142" gives "AB".
    int chars = in.length()/2;
    String numbers = "";
    for (int i = 0; i < chars; i++){
      numbers +=  intToChar(hexToInt(in.substring(i*2,i*2+2)));
    }
    return numbers;
  }

  /**
   * Each character adds only the first byte of its default-charset encoding, as two hex digits:
   * "AB" gives "4142".
   */
  public static String stringToHex(String base) {
    String str="";
    for (char ch:base.toCharArray()){
      str+=intToHex(firstByteOf(String.valueOf(ch)),1);
    }
    return str;

  }

  //---[transfer int to hex string]---//
  public static String intToHex(int value,int byteCount){
    return bytesToHexString(intToBytes(value,byteCount));
  }

  //---[ transfer hex to int]---//
  public static int hexToInt(String hex){
    // Decodes little-endian: "3412" gives 4660 and "41" gives 65. A six-character string returns 0
    // through bytesToInt.
    return bytesToInt(hexStringToBytes(hex));
  }
}
