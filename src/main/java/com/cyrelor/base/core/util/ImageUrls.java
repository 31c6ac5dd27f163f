package com.cyrelor.base.core.util;

import java.util.Map;

/**
 * Images come as maps of pixel width to URL.
 */
public final class ImageUrls {
    private ImageUrls() {}

    /**
     * The URL of the smallest image at least width pixels wide, else of the widest one; null for
     * no images. The aspect is the one the caller lays the image out at.
     */
    public static String pick(Map<String, String> images, double aspect, double width) {
        if (images == null) {
            return null;
        }
        String best = null;
        int bestWidth = 0;
        for (Map.Entry<String, String> entry : images.entrySet()) {
            int w;
            try {
                w = Integer.parseInt(entry.getKey());
            } catch (NumberFormatException e) {
                continue;
            }
            boolean fits = w >= width;
            boolean bestFits = bestWidth >= width;
            if (best == null || (fits && (!bestFits || w < bestWidth)) || (!fits && !bestFits && w > bestWidth)) {
                best = entry.getValue();
                bestWidth = w;
            }
        }
        return best;
    }
}
