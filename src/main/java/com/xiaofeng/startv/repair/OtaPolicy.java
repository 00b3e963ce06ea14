package com.xiaofeng.startv.repair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/** Rules of the manual update: the manifest's release, its address, the transfer and the archive. */
final class OtaPolicy {
    private OtaPolicy() {}

    interface Cancellation { boolean cancelled(); }

    static final class Release {
        final int versionCode;
        final String versionName;
        final String apkUrl;
        final String sha256;
        final long size;

        Release(int versionCode, String versionName, String apkUrl, String sha256, long size) {
            if (versionName == null || versionName.trim().isEmpty()) throw new IllegalArgumentException("版本名称为空");
            https(apkUrl);
            if (size <= 0) throw new IllegalArgumentException("安装包大小无效");
            if (sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")) throw new IllegalArgumentException("SHA-256 格式无效");
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.sha256 = sha256.toLowerCase(Locale.ROOT);
            this.size = size;
        }
    }

    /** Parses only: an https address with a host and no user info. */
    static URI https(String value) {
        URI uri;
        try {
            uri = new URI(value == null ? "" : value.trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("更新地址格式无效");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())) throw new IllegalArgumentException("更新地址必须使用 HTTPS");
        if (uri.getHost() == null || uri.getHost().isEmpty()) throw new IllegalArgumentException("更新地址缺少主机名");
        if (uri.getRawUserInfo() != null) throw new IllegalArgumentException("更新地址不能包含用户信息");
        return uri;
    }

    /** Long.MAX_VALUE means no deadline. */
    static void check(Cancellation cancellation, long deadlineNanos) throws IOException {
        if (cancellation.cancelled()) throw new InterruptedIOException("已取消更新");
        if (deadlineNanos != Long.MAX_VALUE && System.nanoTime() - deadlineNanos >= 0) {
            throw new SocketTimeoutException("更新请求超时");
        }
    }

    /** Copies (output may be null) and returns the lower-case hex SHA-256; expected -1 takes any length. */
    static String copy(InputStream input, OutputStream output, long limit, long expected,
                       Cancellation cancellation, long deadlineNanos) throws IOException {
        MessageDigest digest = sha256Digest();
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        int count;
        while (true) {
            check(cancellation, deadlineNanos);
            if ((count = input.read(buffer)) == -1) break;
            total += count;
            if (total > limit) throw new IOException("下载内容超过大小上限");
            digest.update(buffer, 0, count);
            if (output != null) output.write(buffer, 0, count);
        }
        if (expected >= 0 && total != expected) throw new IOException("下载大小与更新清单不符");
        return hex(digest.digest());
    }

    static void identity(String installedPackage, int installedCode, String[] installedSigners,
                         String updatePackage, int updateCode, String[] updateSigners,
                         Release expected) throws IOException {
        if (installedPackage == null || !installedPackage.equals(updatePackage)) throw new IOException("安装包包名与当前应用不符");
        if (updateCode != expected.versionCode) throw new IOException("安装包版本号与清单不符");
        if (updateCode <= installedCode) throw new IOException("安装包版本不高于当前版本");
        if (installedSigners == null || updateSigners == null || installedSigners.length == 0
                || updateSigners.length == 0
                || !new HashSet<>(Arrays.asList(installedSigners)).equals(new HashSet<>(Arrays.asList(updateSigners)))) {
            throw new IOException("安装包签名与当前应用不符");
        }
    }

    static String sha256(byte[] value) {
        return hex(sha256Digest().digest(value));
    }

    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) builder.append(String.format(Locale.ROOT, "%02x", b));
        return builder.toString();
    }
}
