package com.torravik.sdk;

import java.nio.ByteBuffer;

// ============================================================================
// 公开回调接口（用户需要实现）
// ============================================================================

@FunctionalInterface
public interface OnAudioFrameCallback {
    /**
     * 音频帧回调
     */
    void onAudioFrame(int streamId, int seq, ByteBuffer data, long pts);
}
