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
    void onVideoFrame(int type, int subtype, ByteBuffer data, boolean isKeyFrame, long timestamp);
}
