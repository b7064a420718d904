/*
 * Holds the numeric codes written into a message header's receiverType and dataType bytes.
 */
package com.allara.teamwork.base.connection.message;

public class TBMessageProtocol {

    public static final class ReceiverType {
        /**
         * Values for TBBaseMessage.receiverType.
         */
        public static final byte INDIVIDUAL = 0;
        public static final byte GROUP = 1;

    }

    /**
     * Values for TBBaseMessage.dataType, which occupies one header byte, so each code here lies
     * between 0 and 255. TBDataMessage.getPayload treats codes 50 to 56 as carrying a length
     * prefix and meta data on chunk 1; every other code has its body returned as is. The numbers
     * do not follow declaration order, and a new code must not reuse an existing value, or
     * receivers could not tell the two apart.
     */
    public static final class DataType {
        public static final short DISCRETE_SYNC = 50;
        public static final short DISCRETE_ASYNC = 51;
        public static final short STREAM_SYNC = 52;
        public static final short STREAM_ASYNC = 53;
        public static final short DISCRETE_ASYNC_UNREAD = 54;
        public static final short STREAM_ASYNC_UNREAD = 55;
        public static final short STREAM_END_FLAG = 56;
        public static final short CLOUD_STATE_CHANGE_FG = 57;
        public static final short CLOUD_STATE_CHANGE_BG = 58;
        public static final short RETURNED_MSG_ID_ACK = 59;
        public static final short SYSTEM_MESSAGE = 60;
        public static final short TB_UPDATE_CONFIG_ACK = 41;

        public static final short TB_SYNC_CUSTOM_MESSAGE = 62;
        public static final short TB_UPDATE_CONFIG = 40;

        public static final short CLOUD_STATE_CHANGE_ACK = 48;
        public static final short SYNCHRONIZED_FLAG = 28;

        public static final short BG_INSTANT_MSG_ACK = 14;
        public static final short BG_UNREAD_MSG_ACK = 19;
        public static final short MSG_RECEIVED_ACK = 18;
        public static final short FG_INSTANT_MSG_ACK = 9;
        public static final short FG_UNREAD_MSG_ACK = 11;

        public static final short MSG_RECEIVED = 17;
        public static final short ENTER_FOREGROUND_ACK = 15;

        public static final short RETURNED_MSG_ID = 5;
        public static final short FAIL_SENDING = 10;

        public static final short RESTRICTED_MESSAGE = 47;
        public static final short CLOUD_MESSAGE_CONTAINER_ACK = 46;
        public static final short CLOUD_MESSAGE_CONTAINER = 45;

    }
}
