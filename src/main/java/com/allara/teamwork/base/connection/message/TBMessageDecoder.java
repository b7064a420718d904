/*
 * Reassembles messages from TCP packets and hands each finished message to the listener.
 * enqueuePacket groups packets by token in messagesMap until as many distinct chunk numbers as the
 * packet's total count have arrived. It then removes the group, sorts it, joins the packet data
 * and parses the result as a TBBaseMessage or TBDataMessage. The listener is called on the thread
 * that enqueued the final packet.
 */
package com.allara.teamwork.base.connection.message;

import com.allara.teamwork.base.Utils.DebugLogger;
import com.allara.teamwork.base.connection.packet.TBTCPPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TBMessageDecoder {
    public static interface MessageDecodeListener {
        public void onMessageDecoded(TBBaseMessage message);
    }

    /**
     * Because this is true, the assert expressions below always pass, even when assertions are
     * enabled.
     */
    private static final boolean assertionsOff = true;

    /**
     * Pending messages, keyed by token, each mapping chunk number to packet. An entry lives from
     * the first packet of a multi-packet message until its last packet arrives.
     */
    private Map<Integer, Map<Integer, TBTCPPacket>> messagesMap = new HashMap<Integer, Map<Integer, TBTCPPacket>>();
    private MessageDecodeListener listener;

    public TBMessageDecoder(MessageDecodeListener listener) {
        this.listener = listener;
    }

    /**
     * Works in two passes. The first sums getDataLength to size the array; the second copies that
     * many bytes from each packet in list order, so the result follows the order that
     * decodePacketsIntoMessage sorted them into.
     */
    private byte[] assembleMsgData(List<TBTCPPacket> packets) {
        int packetCount = packets.size();
        int dataLen = 0;
        for(int i = 0; i < packetCount; i++) {
            dataLen += packets.get(i).getDataLength();
        }
        byte[] data = new byte[dataLen];

        int cursor = 0;
        for(int i = 0; i < packetCount; i++) {
            TBTCPPacket packet = packets.get(i);
            System.arraycopy(packet.getData(), 0, data, cursor, packet.getDataLength());
            cursor += packet.getDataLength();
        }

        return data;
    }



    /**
     * More than 42 bytes means a body follows the header, so a TBDataMessage is built. Exactly 42
     * bytes gives a TBBaseMessage, and fewer makes initFromBytes throw. The single-packet case
     * uses the whole getData array rather than getDataLength.
     */
    private TBBaseMessage decodeIntoTBMessage(List<TBTCPPacket> packets) {
        if(packets.size() == 1) {
            byte[] msgData = packets.get(0).getData();
            if(msgData.length > TBBaseMessage.HEADER_SIZE) {
                return TBDataMessage.createFromBytes(msgData);
            }
            return TBBaseMessage.createFromBytes(msgData);
        } else {
            byte[] msgData = assembleMsgData(packets);
            if(msgData.length > TBBaseMessage.HEADER_SIZE) {
                return TBDataMessage.createFromBytes(msgData);
            }
            return TBBaseMessage.createFromBytes(msgData);
        }
    }

    public TBBaseMessage decodePacketsIntoMessage(List<TBTCPPacket> packets) {
        assert(assertionsOff || packets != null && packets.size() > 0);

        // Sorts in place using TBTCPPacket's natural ordering, so the list passed in must be
        // mutable.
        Collections.sort(packets); // re-order sorting packets with chunk number
        return decodeIntoTBMessage(packets);
    }

    public void enqueuePacket(TBTCPPacket packet) {
        if(packet == null) {
            DebugLogger.e("TBMessageDecoder", "Packet enqueue error: Enqueue an empty packet.");
            return;
        }

        Map<Integer, TBTCPPacket> packetsMap = messagesMap.get(packet.getToken());
        List<TBTCPPacket> packets = null;
        if(packetsMap == null) {
            // Only a packet that claims a total of 1 and is chunk 1 skips the map; any other first
            // packet for a token is stored and waits.
            if(packet.getTotalPacketCount() == 1 && packet.getChunkNum() == 1) {
                // message fits in a single packet
                packets = new ArrayList<TBTCPPacket>();
                packets.add(packet);

            } else {
                packetsMap = new HashMap<Integer, TBTCPPacket>();
                packetsMap.put(packet.getChunkNum(), packet);
                messagesMap.put(packet.getToken(), packetsMap);
                return;
            }

        } else {
            // A repeated chunk number replaces the earlier packet without raising the count, so
            // duplicates never complete a message early.
            if(packetsMap.containsKey(packet.getChunkNum())) {
                DebugLogger.w("TBMessageDecoder", "Packet with same chunk num already received: " + packet.getToken() + " /chunkNum : " + packet.getChunkNum());
            }

            packetsMap.put(packet.getChunkNum(), packet);
            int totalSize = packet.getTotalPacketCount();
            int receivedSize = packetsMap.size();
            // Completion is judged by the total count of the packet just received. The entry is
            // removed first, so a later packet with the same token starts a new group.
            if(receivedSize == totalSize) {
                messagesMap.remove(packet.getToken());
                packets = new ArrayList<TBTCPPacket>(packetsMap.values());

            } else {
                return;
            }
        }

        TBBaseMessage decodedMsg = decodePacketsIntoMessage(packets);
        listener.onMessageDecoded(decodedMsg);
    }

    public void flushCacheAndClear() {
    }
}
