/*
 * Computes the player overlay width, an image decode width rounded to 64 pixels, and a signature
 * of an image URL and its headers. ImageRequestState compares a model, signature and width against
 * the last ones it stored to tell whether a request changed.
 */
package com.xiaofeng.startv.repair;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Player overlay geometry and image-request dedupe rules. */
public final class MediaExperiencePolicy {
    private MediaExperiencePolicy() {}

    /**
     * E.g. a 1080-pixel screen at density 2.0 gives a margin of 64 and a cap of 1160, so min(1016,
     * 1160) = 1016. The result is never below 1.
     */
    public static int overlayWidth(int screenWidth, float density) {
        int margin = Math.round(32f * density);
        int maxWidth = Math.round(580f * density);
        return Math.max(1, Math.min(screenWidth - margin, maxWidth));
    }

    /**
     * Takes the larger side, or fallbackWidth if that is not positive, clamps it to
     * 128..maxDecodeWidth, then rounds up to a multiple of 64 without passing the cap. E.g.
     * 300x200 with a cap of 1024 gives 320.
     */
    public static int imageWidth(
            int containerWidth, int containerHeight, int fallbackWidth, int maxDecodeWidth) {
        int requested = Math.max(containerWidth, containerHeight);
        if (requested <= 0) requested = fallbackWidth;
        requested = Math.max(128, Math.min(maxDecodeWidth, requested));
        return Math.min(maxDecodeWidth, ((requested + 63) / 64) * 64);
    }

    /**
     * Header names are lowercased and sorted, so their order and case do not change the signature;
     * names differing only in case keep whichever entry comes last.
     */
    public static String imageSignature(String url, Map<String, String> headers) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digestPart(digest, url);
            TreeMap<String, String> sortedHeaders = new TreeMap<>();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                sortedHeaders.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
            }
            for (Map.Entry<String, String> entry : sortedHeaders.entrySet()) {
                digestPart(digest, entry.getKey());
                digestPart(digest, entry.getValue());
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte item : digest.digest()) {
                hex.append("0123456789abcdef".charAt((item & 0xFF) >>> 4));
                hex.append("0123456789abcdef".charAt(item & 0x0F));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * The length prefix keeps parts apart, so ("ab", "c") digests "2:ab1:c" and ("a", "bc")
     * digests "1:a2:bc".
     */
    private static void digestPart(MessageDigest digest, String value) {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        digest.update(Integer.toString(encoded.length).getBytes(StandardCharsets.UTF_8));
        digest.update((byte) ':');
        digest.update(encoded);
    }

    /** Remembers the last image request so an unchanged one is not reloaded. */
    public static final class ImageRequestState {
        private Object model;
        private String signature;
        private int width;

        /**
         * Returns false and keeps state when all three match; otherwise stores them and returns
         * true. nextModel and nextSignature must not be null. The stored model starts null, so the
         * first call returns true.
         */
        public boolean update(Object nextModel, String nextSignature, int nextWidth) {
            if (nextModel.equals(model) && nextSignature.equals(signature) &&
                    nextWidth == width) {
                return false;
            }
            model = nextModel;
            signature = nextSignature;
            width = nextWidth;
            return true;
        }

        /**
         * Clearing makes the next update report a change even for the same request.
         */
        public void clear() {
            model = null;
            signature = null;
            width = 0;
        }
    }
}
