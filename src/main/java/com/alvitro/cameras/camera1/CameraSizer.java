/*
 * Picks the legacy camera's video, preview and picture sizes from the lists of supported sizes.
 * Each chooser wraps the choices in FilterableSizes, narrows them with chained filters, picks one
 * element, then logs every original choice. A filter that rejects everything leaves the previous
 * list in place, so a filter never empties the list. The final pick can therefore only fail when
 * the input list itself is empty.
 */
package com.alvitro.cameras.camera1;

import com.alvitro.enums.AspectMode;
import com.alvitro.enums.ResolutionMode;
import com.alvitro.enums.VideoResolutionMode;
import com.alvitro.logger.CCLogger;
import com.alvitro.utils.RectSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraSizer {
    private static final String TAG = "CameraSizer";

    private static final int MIN_IMAGE_DIM = 720;
    private static final int MAX_IMAGE_DIM = 4032;

    private static final int MIN_VIDEO_DIM = 640;
    private static final int MAX_VIDEO_DIM = 3840;

    private interface RectSizeTest {
        boolean test(RectSize rectSize);
    }

    private static class FilterableSizes {
        private List<RectSize> sizes;

        public FilterableSizes(List<RectSize> sizes) {
            this.sizes = sizes;
        }

        public FilterableSizes filterByTest(RectSizeTest test) {
            List<RectSize> result = new ArrayList<>();
            for (RectSize size : sizes) if (test.test(size)) result.add(size);
            // Falling back to the unfiltered list means a request that no size meets still yields
            // some size. For example, if no size fits the aspect mode, the next filter and the
            // pick run on all sizes. When the original list is kept, later sorting reorders the
            // caller's list in place.
            sizes = result.isEmpty() ? sizes : result;
            return this;
        }

        public FilterableSizes filterAllowedDimensions(int minDim, int maxDim) {
            return filterByTest(new RectSizeTest() {
                @Override public boolean test(RectSize arg) {
                    // Both bounds are inclusive and compare the larger and smaller side, so
                    // orientation does not matter. With the picture bounds 720..4032, a 4032x3024
                    // size passes, while 4160x3120 and 640x480 fail.
                    return arg.dimMax() <= maxDim && arg.dimMin() >= minDim;
                }
            });
        }

        public FilterableSizes filterAspectMode(AspectMode arg) {
            return filterByTest(new RectSizeTest() {
                private final AspectMode mAspectMode = arg;
                @Override public boolean test(RectSize rectSize) {
                    return mAspectMode.checkSizeOrientationAgnostic(rectSize);
                }
            });
        }

        public RectSize getLargestByArea() {
            Collections.sort(sizes, RectSize.CompareByArea);
            return sizes.get(sizes.size() - 1);
        }

        public RectSize getByResolutionMode(ResolutionMode requestedMode) {
            Collections.sort(sizes, RectSize.CompareByArea);

            int index = 0;
            switch (requestedMode) {
                case HIGH:  index = 1; break;
                case SUPER: index = 2; break;
                case ULTRA: index = 3; break;
                default:    index = 0; break;
            }

            if (index >= sizes.size()) {
                // With three sizes, ULTRA asks for index 3 and falls back to the last one, index
                // 2. HIGH or SUPER out of range fall back to the first, index 0.
                index = requestedMode == ResolutionMode.ULTRA ? sizes.size() - 1 : 0;
            }

            return sizes.get(index);
        }

        public RectSize getByVideoResolutionMode(VideoResolutionMode requestedMode) {
            RectSize destination = null;
            // The first size in list order whose width or height equals that of the requested mode
            // wins. Only one side has to match.
            for (RectSize size : sizes) {
                if (size.width == requestedMode.toRectSize().width || size.height == requestedMode.toRectSize().height) {
                    destination = size;
                    break;
                }
            }

            if (destination == null) {
                Collections.sort(sizes, RectSize.CompareByArea);
                switch (requestedMode) {
                    case ULTRA:
                        destination = sizes.get(sizes.size() - 1);
                        break;

                    // Without a match, ULTRA takes the last size after sorting and every other
                    // mode takes the first.
                    default:
                        destination = sizes.get(0);
                        break;
                }
            }

            return destination;
        }
    }

    public static RectSize chooseVideoSize(List<RectSize> choices, VideoResolutionMode videoResolutionMode) {
        RectSize result = new FilterableSizes(choices)
                .filterAllowedDimensions(MIN_VIDEO_DIM, MAX_VIDEO_DIM)
                .filterAspectMode(AspectMode.ASPECT16X9)
                .getByVideoResolutionMode(videoResolutionMode);

        CCLogger.INSTANCE.debug("[chooseVideoSize] Requested size with ratio " + AspectMode.ASPECT16X9);
        CCLogger.INSTANCE.debug("[chooseVideoSize] Picked " + result + " from:");
        for (RectSize choice : choices) {
            float ratio = ((float) choice.dimMax()) / ((float) choice.dimMin());
            CCLogger.INSTANCE.debug("- " + choice + "(" + ratio + ")");
        }
        return result;
    }

    public static RectSize choosePreviewSize(List<RectSize> choices, AspectMode aspectMode) {
        RectSize result = new FilterableSizes(choices)
                .filterAspectMode(aspectMode)
                .getLargestByArea();

        CCLogger.INSTANCE.debug("[choosePreviewSize] Requested size with ratio " + aspectMode);
        CCLogger.INSTANCE.debug("[choosePreviewSize] Picked " + result + " from:");
        for (RectSize choice : choices) {
            float ratio = ((float) choice.dimMax()) / ((float) choice.dimMin());
            CCLogger.INSTANCE.debug("- " + choice + "(" + ratio + ")");
        }

        return result;
    }

    public static RectSize choosePictureSize(List<RectSize> choices, AspectMode aspectMode, ResolutionMode resolutionMode) {
        // Here the aspect filter runs before the dimension bounds, while video applies the bounds
        // first. Because a filter that would empty the list is skipped, this order decides which
        // constraint is kept when both cannot be met.
        RectSize result = new FilterableSizes(choices)
                .filterAspectMode(aspectMode)
                .filterAllowedDimensions(MIN_IMAGE_DIM, MAX_IMAGE_DIM)
                .getByResolutionMode(resolutionMode);

        CCLogger.INSTANCE.debug("[choosePictureSize] Picked " + result + " from:");
        for (RectSize choice : choices) {
            CCLogger.INSTANCE.debug("- " + choice);
        }

        return result;
    }
}
