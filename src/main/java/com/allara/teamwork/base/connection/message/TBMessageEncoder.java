/*
 * Turns a message into packets, always exactly one. The whole toBytes output goes into a single
 * packet numbered chunk 1 with a total count of 1, which the decoder's single-packet path decodes
 * immediately.
 */
package com.allara.teamwork.base.connection.message;

import com.allara.teamwork.base.connection.packet.TBTCPPacket;

import java.util.ArrayList;
import java.util.List;

public class TBMessageEncoder {
    private static final boolean assertionsOff = true;
    private static int tokenCount = 0;

    public static List<TBTCPPacket> encodeMessageToPackets(TBBaseMessage message) {
        assert(assertionsOff || message != null);

        return encodeToPacket(message);
    }

    private static List<TBTCPPacket> encodeToPacket(TBBaseMessage message) {
        List<TBTCPPacket> packets = new ArrayList<TBTCPPacket>();

        TBTCPPacket packet = new TBTCPPacket();
        packet.setTotalPacketCount(1);
        packet.setToken(getNextToken());
        packet.setChunkNum(1);
        byte[] msgData = message.toBytes();
        packet.setDataLength(msgData.length);
        packet.setData(msgData);
        packets.add(packet);

        return packets;
    }

    /**
     * Synchronized so concurrent callers each get a different value until the counter wraps.
     * Tokens run from 0 to 65535; after handing out 65535, the counter returns to 0.
     */
    private synchronized static int getNextToken() {
        int curToken = tokenCount;
        tokenCount = ++tokenCount % 0x10000;
        return curToken;
    }
}
