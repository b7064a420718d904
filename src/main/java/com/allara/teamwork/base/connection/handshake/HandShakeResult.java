package com.allara.teamwork.base.connection.handshake;

/**
 * Where a handshake stands after one step, and how many bytes that step read and wrote.
 */
public class HandShakeResult {
    public enum HandShakeStatus {
        NOT_HANDSHAKING, FINISHED, NEED_WRAP, NEED_UNWRAP
    }

    private final HandShakeStatus handShakeStatus;
    private final int bytesConsumed;
    private final int bytesProduced;

    public HandShakeResult(HandShakeStatus handShakeStatus, int bytesConsumed, int bytesProduced) {
        this.handShakeStatus = handShakeStatus;
        this.bytesConsumed = bytesConsumed;
        this.bytesProduced = bytesProduced;
    }

    public HandShakeStatus getHandShakeStatus() {
        return handShakeStatus;
    }

    public int bytesConsumed() {
        return bytesConsumed;
    }

    public int bytesProduced() {
        return bytesProduced;
    }
}
