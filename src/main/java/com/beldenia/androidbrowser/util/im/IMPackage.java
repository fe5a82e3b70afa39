/*
 * Frames an IM packet as an 8-byte header (type, then body length, both in ByteBuffer's default
 * big-endian order) followed by the body; for example, a 5-byte body gives a 13-byte array.
 */
package com.beldenia.androidbrowser.util.im;

import java.nio.ByteBuffer;

/**
 * IM数据包：4字节包类型、4字节包体长度（大端），其后为包体
 */
public class IMPackage {
    public static byte[] encode(int type, byte[] body) {
        return ByteBuffer.allocate(8 + body.length).putInt(type).putInt(body.length).put(body).array();
    }
}
