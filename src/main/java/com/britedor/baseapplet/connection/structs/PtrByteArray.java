/*
 * Mutable box around one byte array reference; value starts null unless a value is passed in.
 */
package com.britedor.baseapplet.connection.structs;

public class PtrByteArray {
  public byte[] value = null;

  public PtrByteArray() { }

  public PtrByteArray(byte[] v) {
    this.value = v;
  }
}
