package com.torravik.sdk;

import java.nio.ByteBuffer;

// ============================================================================
// 公开回调接口（用户需要实现）
// ============================================================================

@FunctionalInterface
public interface OnVideoFrameCallback {
    /**
     * 视频帧回调
     */
    void onVideoFrame(int streamId, int seq, ByteBuffer data, boolean isKeyFrame, long pts);
}
