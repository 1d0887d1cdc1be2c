package dsp.common.chip;

/**
 * The chip an ETD model was compiled for (the model's "hwDescName"). The names are spelled as in
 * HwDescSystems, since the converter compares the two by name.
 */
public enum HwDescName {
    /**
     * Gson reads this by constant name; a name not listed here reads as null.
     */
    CARACAL,
    TIGER,
    LYNX
}
