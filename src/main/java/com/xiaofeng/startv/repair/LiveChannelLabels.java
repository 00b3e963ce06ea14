/*
 * Maps channel names and group labels from imported live lists to Chinese display labels.
 * channel() tries the trimmed name through base(), first as a numbered CCTV name and then in the
 * alias table. On a miss it strips one trailing quality or bracket suffix, maps the remainder and
 * reattaches the suffix. group() maps each semicolon-separated part through the group table. Both
 * tables are keyed by key(), so lookups ignore case and surrounding spaces. Names that match
 * nothing are returned unchanged.
 */
package com.xiaofeng.startv.repair;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LiveChannelLabels {
    /**
     * Lowercased alias to canonical Chinese name, filled only by the static block; a repeated key
     * would keep the last canonical name put.
     */
    private static final Map<String, String> CHANNELS = new HashMap<>();
    private static final Map<String, String> GROUPS = new HashMap<>();
    /**
     * Indexed by CCTV channel number; entry 0 is never read because CCTV_NUMBER admits only 1
     * through 17.
     */
    private static final String[] CCTV = {"", "综合", "财经", "综艺", "中文国际", "体育", "电影",
            "国防军事", "电视剧", "纪录", "科教", "戏曲", "社会与法", "新闻", "少儿", "音乐", "奥林匹克", "农业农村"};
    /**
     * Accepts any case of CCTV, an optional space or hyphen, a number 1 to 17 and an optional
     * plus, e.g. "cctv-5+" or "CCTV13"; "CCTV18" fails because of the anchors.
     */
    private static final Pattern CCTV_NUMBER = Pattern.compile("(?i)^CCTV[ -]?(1[0-7]|[1-9])(\\+)?$");
    /**
     * The lazy first group takes the shortest prefix whose remainder is one suffix: " HD" or " SD"
     * with optional trailing words, a spaced (…) or […] with optional trailing words, or a final
     * full-width （…）. For example "CCTV-1 HD (backup)" splits into "CCTV-1" and " HD (backup)".
     */
    private static final Pattern SUFFIX = Pattern.compile(
            "^(.*?)( (?:HD|SD)(?: .*)?| \\([^)]*\\)(?: .*)?| \\[[^]]*\\](?: .*)?|（[^）]*）)$");

    static {
        aliases("湖南卫视", "Hunan TV", "Hunan Satellite TV");
        aliases("浙江卫视", "Zhejiang TV", "Zhejiang Satellite TV");
        aliases("东方卫视", "Dragon TV", "Shanghai Dragon TV", "东方卫视");
        aliases("北京卫视", "BTV-1", "Beijing Satellite TV");
        aliases("江苏卫视", "Jiangsu TV", "Jiangsu Satellite TV");
        aliases("广东卫视", "Guangdong Satellite TV");
        aliases("深圳卫视", "Shenzhen Satellite TV");
        aliases("安徽卫视", "Anhui Satellite TV", "Anhui TV");
        aliases("山东卫视", "Shandong Satellite TV", "Shandong TV");
        aliases("湖北卫视", "Hubei Satellite TV");
        aliases("河南卫视", "Henan Satellite TV");
        aliases("东南卫视", "Southeast TV", "Southeast Satellite TV");
        aliases("河北卫视", "Hebei Satellite TV");
        aliases("四川卫视", "Sichuan Satellite TV");
        aliases("重庆卫视", "Chongqing Satellite TV");
        aliases("辽宁卫视", "Liaoning Satellite TV", "Liaoning TV");
        aliases("江西卫视", "Jiangxi Satellite TV", "Jiangxi TV");
        aliases("天津卫视", "Tianjin Satellite TV", "Tianjin TV");
        aliases("兵团卫视", "Bingtuan Satellite TV");
        aliases("贵州卫视", "Guizhou TV");
        aliases("黑龙江卫视", "Heilongjiang TV");
        aliases("内蒙古卫视", "Nei Monggol TV");
        aliases("宁夏卫视", "Ningxia Satellite Channel");
        aliases("青海卫视", "Qinghai TV");
        aliases("云南卫视", "Yunnan Satellite TV");
        aliases("延边卫视", "Yanbian Satellite TV");
        aliases("西藏卫视（汉语）", "Xizang TV Chinese");
        aliases("西藏卫视（藏语）", "Xizang TV Tibetan");
        aliases("内蒙古蒙语文化频道", "Nei Monggol TV 2 Mongolian Culture Channel");
        aliases("东方卫视国际版", "Dragon TV International");
        aliases("北京卡酷少儿频道", "BRTV Kaku Childrens Channel");
        aliases("金鹰卡通", "Golden Eagle Cartoon");
        aliases("优漫卡通", "You Man Cartoon Channel");
        aliases("中国天气频道", "China Weather Channel");
        aliases("湖南经视频道", "Hunan Economy Channel");
        aliases("湖南新闻频道", "Hunan News Channel");
        aliases("湖南政法频道", "Hunan Politics & Law Channel");
        aliases("湖南女性频道", "Hunan Womens Channel");
        aliases("江苏城市频道", "Jiangsu City Channel");
        aliases("江苏教育频道", "Jiangsu Educational Channel");
        aliases("江苏影视频道", "Jiangsu Movie Channel");
        aliases("江苏公共新闻频道", "Jiangsu Public & News Channel");
        aliases("江苏体育休闲频道", "Jiangsu Sports & Leisure Channel");
        aliases("江苏综艺频道", "Jiangsu Variety Channel");
        aliases("江西少儿频道", "Jiangxi Children's Channel");
        aliases("江西都市频道", "Jiangxi City Channel");
        aliases("江西经济生活频道", "Jiangxi Economy & Life Channel");
        aliases("江西影视频道", "Jiangxi Movie Channel");
        aliases("江西公共农业频道", "Jiangxi Public & Agriculture Channel");
        aliases("浙江少儿频道", "Zhejiang Children's Channel");
        aliases("浙江经济生活频道", "Zhejiang Economic Channel");
        aliases("浙江教科影视频道", "Zhejiang Education Technology Channel");
        aliases("浙江民生休闲频道", "Zhejiang Minsheng Leisure");
        aliases("东莞新闻综合频道", "Dongguan Comprehensive News Channel");
        aliases("安顺新闻综合频道", "Anshun Comprehensive News Channel");
        aliases("荆门新闻综合频道", "Jingmen Comprehensive News Channel");
        aliases("兰州新闻综合频道", "Lanzhou Comprehensive News Channel");
        aliases("CGTN英语新闻", "CGTN", "CGTN English");
        aliases("CGTN纪录频道（英语）", "CGTN Documentary");
        aliases("CGTN法语频道", "CGTN French", "CGTN Français");
        aliases("CGTN西班牙语频道", "CGTN Spanish", "CGTN Español");
        aliases("CGTN阿拉伯语频道", "CGTN Arabic");
        aliases("CGTN俄语频道", "CGTN Russian");
        aliases("浙江国际频道", "Zhejiang International Channel");
        aliases("河北电视台", "Hebei TV");
        // Both spellings are registered so either form maps to the same name.
        aliases("赤峰新闻综合频道", "Chifeng Comprehensive News Chanel",
                "Chifeng Comprehensive News Channel");
        aliases("哈尔滨新闻综合频道", "Harbin Comprehensive News Channel");
        aliases("哈尔滨影视频道", "Harbin Movie Channel");
        aliases("滁州新闻频道", "Chuzhou News Channel");
        aliases("山东生活频道", "Shandong TV Life Channel");
        aliases("齐鲁频道", "Shandong TV Qilu Channel");
        aliases("山东体育频道", "Shandong TV Sports Channel");
        aliases("山东少儿频道", "Shandong TV Children's Channel");
        aliases("山东农科频道", "Shandong TV Agricultural Science Channel");
        aliases("山东综艺频道", "Shandong TV Variety Channel");
        // English group label to Chinese label; keys are normalised by key() when stored.
        String[][] groups = {
                {"News", "新闻"}, {"General", "综合"}, {"Sports", "体育"}, {"Business", "财经"},
                {"Entertainment", "娱乐"}, {"Movies", "影视"}, {"Music", "音乐"}, {"Kids", "少儿"},
                {"Education", "教育"}, {"Culture", "文化"}, {"Documentary", "纪录"},
                {"Lifestyle", "生活"}, {"Outdoor", "户外"}, {"Classic", "经典"},
                {"Undefined", "未分组"}, {"CCTV", "央视"}, {"China", "中国"},
                {"United States", "美国"}, {"International", "国际"}
        };
        for (String[] pair : groups) GROUPS.put(key(pair[0]), pair[1]);
    }

    private LiveChannelLabels() { }

    public static String channel(String value) {
        // Null becomes an empty string rather than propagating.
        if (value == null) return "";
        String source = value.trim();
        String mapped = base(source);
        // A full-name match wins before any suffix is removed.
        if (mapped != null) return mapped;
        Matcher suffix = SUFFIX.matcher(source);
        if (suffix.matches()) {
            mapped = base(suffix.group(1));
            // The suffix is kept verbatim with its leading space, so "Zhejiang TV (backup)"
            // becomes "浙江卫视 (backup)".
            if (mapped != null) return mapped + suffix.group(2);
        }
        // Returns the original untrimmed value, not the trimmed source.
        return value;
    }

    public static String group(String value) {
        if (value == null || value.trim().isEmpty()) return "未分组";
        // Limit -1 keeps trailing empty parts, so "News;" becomes "新闻；"; unmapped parts keep their
        // original spacing.
        String[] parts = value.split(";", -1);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) result.append('；');
            String mapped = GROUPS.get(key(parts[i]));
            result.append(mapped == null ? parts[i] : mapped);
        }
        return result.toString();
    }

    private static String base(String value) {
        Matcher cctv = CCTV_NUMBER.matcher(value);
        if (cctv.matches()) {
            int number = Integer.parseInt(cctv.group(1));
            // A plus is recognised only for channel 5; "CCTV-3+" returns null here without trying
            // the alias table.
            if (cctv.group(2) != null) return number == 5 ? "CCTV-5+央视体育赛事" : null;
            // E.g. "cctv 13" gives number 13 and "CCTV-13央视新闻".
            return "CCTV-" + number + "央视" + CCTV[number];
        }
        return CHANNELS.get(key(value));
    }

    /**
     * Only the listed aliases are registered; the canonical name itself maps only when also
     * listed.
     */
    private static void aliases(String canonical, String... values) {
        for (String value : values) CHANNELS.put(key(value), canonical);
    }

    /**
     * Value must be non-null; Locale.ROOT keeps lowercasing independent of the device locale.
     */
    private static String key(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
