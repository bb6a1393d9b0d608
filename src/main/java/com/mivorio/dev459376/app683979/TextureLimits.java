package com.mivorio.dev459376.app683979;

/**
 * The largest bitmap the hardware canvas draws, as MaxTextureSizeLinearLayout measured it (0 until then).
 */
final class TextureLimits {

    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
