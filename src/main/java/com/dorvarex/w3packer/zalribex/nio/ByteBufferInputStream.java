/*
 * presents a ByteBuffer as an InputStream, reading from its position to its limit and advancing
 * that position.
 */
package com.dorvarex.w3packer.zalribex.nio;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {

  ByteBuffer buf;

  public ByteBufferInputStream(ByteBuffer buf) {
    this.buf = buf;
  }

  @Override
  public int read(byte[] bytes, int offset, int length) {
    if (!this.buf.hasRemaining()) return -1;
    int amount = Math.min(length, this.buf.remaining());
    this.buf.get(bytes, offset, amount);
    return amount;
  }

  @Override
  public int read() {
    if (!this.buf.hasRemaining()) return -1;
    // masked so a byte 0xFF reads as 255, not -1.
    return this.buf.get() & 0xFF;
  }
}
