/*
 * Runs a request attempt at most twice under one absolute deadline that both tries share. Each try
 * gets the remaining time, capped at 15 seconds. A second try happens only when the first throws
 * an IOException that retryable classifies as a dropped connection; any other failure is rethrown
 * at once.
 */
package com.xiaofeng.startv.repair;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

/** One transparent retry for an observed transport interruption, within one deadline. */
final class CmsRequestPolicy {
    private CmsRequestPolicy() {}

    interface Attempt<T> { T get(int timeoutMillis) throws Exception; }

    /**
     * deadlineNanos is a System.nanoTime value. Interruption and the deadline are checked before
     * each try; e.g. with 9 s left the first try gets 9000 ms, and a reset after 6 s leaves about
     * 3000 ms for the second.
     */
    static <T> T execute(long deadlineNanos, Attempt<T> attempt) throws Exception {
        for (int n = 0; n < 2; n++) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("请求已取消");
            long nanos = deadlineNanos - System.nanoTime();
            if (nanos <= 0) throw new SocketTimeoutException("CMS请求超过共享15秒时限");
            // The minimum of 1 ms keeps a remainder under one millisecond from being converted to
            // a timeout of 0.
            int millis = (int) Math.min(15_000L, Math.max(1L, TimeUnit.NANOSECONDS.toMillis(nanos)));
            try { return attempt.get(millis); }
            catch (IOException e) { if (n != 0 || !retryable(e)) throw e; }
        }
        // Not reached: the second pass either returns or rethrows, because n is no longer 0.
        throw new AssertionError("Unreachable retry state");
    }

    static boolean retryable(IOException failure) {
        // Walks up to 16 links of the cause chain. A TLS, certificate, DNS, interruption or
        // security failure anywhere in the chain forbids a retry, even when a transport sign
        // appeared at an earlier link. The transport signs are an EOF, a socket exception whose
        // message mentions reset, and an IOException whose message starts with unexpected end of
        // stream.
        Throwable cause = failure; boolean transport = false; int depth = 0;
        while (cause != null && depth++ < 16) {
            if (cause instanceof SSLException || cause instanceof CertificateException
                    || cause instanceof UnknownHostException || cause instanceof InterruptedIOException
                    || cause instanceof InterruptedException || cause instanceof SecurityException)
                return false;
            String text = cause.getMessage() == null ? "" : cause.getMessage().toLowerCase(Locale.ROOT);
            if (cause instanceof EOFException
                    || (cause instanceof SocketException && text.contains("reset"))
                    || (cause instanceof IOException && text.startsWith("unexpected end of stream")))
                transport = true;
            cause = cause.getCause();
        }
        return transport;
    }
}
