package controlResources.lynx;

/**
 * Control-language opcodes of the LYNX control program.
 */
public enum ChirOpCodeEnum {
    /** Starts an FLN. */
    StartFln
}
