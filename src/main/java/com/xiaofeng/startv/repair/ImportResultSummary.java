/*
 * Builds the import result message: site and live counts are joined after one "已导入" prefix, a
 * fallback sentence replaces them when both are zero, and skipped and unsupported counts follow,
 * each after a full-width semicolon. For example, sites=0, liveChannels=3, skippedLive=1 gives
 * "已导入 3 个直播；1 个无效或隐藏条目未导入".
 */
package com.xiaofeng.startv.repair;

final class ImportResultSummary {
    private ImportResultSummary() { }

    static String text(int total, int sites, int liveChannels, int skippedLive, int unsupported) {
        StringBuilder message = new StringBuilder();
        if (sites > 0) message.append("已导入 ").append(sites).append(" 个站点");
        if (liveChannels > 0) {
            if (message.length() > 0) message.append('、');
            else message.append("已导入 ");
            message.append(liveChannels).append(" 个直播");
        }
        if (message.length() == 0) message.append("配置中没有可导入的站点或直播");
        if (skippedLive > 0) {
            message.append("；").append(skippedLive).append(" 个无效或隐藏条目未导入");
        }
        if (unsupported > 0) {
            message.append("；").append(unsupported).append(" 个站点需要 JS/Python 引擎，当前版本不支持");
        }
        return message.toString();
    }
}
