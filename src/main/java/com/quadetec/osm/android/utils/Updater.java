package com.quadetec.osm.android.utils;

import android.content.Context;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Cuts a firmware image into the AMOTA packets that LeService writes to AMOTA_RX. Each packet is
 * two bytes of little-endian length (the data plus its checksum), the command in byte 2, the data,
 * then the CRC-32 of the data in four little-endian bytes. The header carries the image size and
 * the CRC-32 of the whole image, so the sensor can check what it received before verify.
 */
public class Updater {

    public static final byte CMD_HEADER = 0x01;
    public static final byte CMD_CONTENT = 0x02;
    public static final byte CMD_VERIFY = 0x03;
    public static final byte CMD_RESET = 0x04;

    /**
     * LeService asks for an MTU of 247: 244 bytes fit one write, less 7 bytes of framing.
     */
    public static final int CONTENT_SIZE = 237;

    private byte[] mImage;
    private int mOffset = 0;

    public Updater(Context context, byte[] image) {
        mImage = image;
    }

    public byte[] getHeader() {
        CRC32 crc = new CRC32();
        crc.update(mImage);
        byte[] data = new byte[8];
        putInt(data, 0, mImage.length);
        putInt(data, 4, (int) crc.getValue());
        return packet(CMD_HEADER, data);
    }

    /**
     * Gives the next piece of the image and moves the offset past it.
     */
    public byte[] getContent() {
        int end = Math.min(mOffset + CONTENT_SIZE, mImage.length);
        byte[] data = Arrays.copyOfRange(mImage, mOffset, end);
        mOffset = end;
        return packet(CMD_CONTENT, data);
    }

    public byte[] getVerify() {
        return packet(CMD_VERIFY, new byte[0]);
    }

    public byte[] getReset() {
        return packet(CMD_RESET, new byte[0]);
    }

    public int getOffset() {
        return mOffset;
    }

    public int getFileSize() {
        return mImage.length;
    }

    public void clear() {
        mImage = new byte[0];
        mOffset = 0;
    }

    private static byte[] packet(byte cmd, byte[] data) {
        byte[] packet = new byte[data.length + 7];
        int len = data.length + 4;
        packet[0] = (byte) len;
        packet[1] = (byte) (len >> 8);
        packet[2] = cmd;
        System.arraycopy(data, 0, packet, 3, data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        putInt(packet, data.length + 3, (int) crc.getValue());
        return packet;
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
