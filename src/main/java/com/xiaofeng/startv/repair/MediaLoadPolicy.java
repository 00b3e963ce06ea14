/*
 * Stops retries after HTTP 401 or 403 by returning C.TIME_UNSET, which media3 treats as fatal; all
 * other errors follow the default retry delays.
 */
package com.xiaofeng.startv.repair;

import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

final class MediaLoadPolicy extends DefaultLoadErrorHandlingPolicy {
    @Override public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
        Throwable error = info.exception;
        if (error instanceof HttpDataSource.InvalidResponseCodeException) {
            int code = ((HttpDataSource.InvalidResponseCodeException) error).responseCode;
            if (code == 401 || code == 403) return C.TIME_UNSET;
        }
        return super.getRetryDelayMsFor(info);
    }
}
