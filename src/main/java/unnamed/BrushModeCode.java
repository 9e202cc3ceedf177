package unnamed;

/**
 * The brush's mode as its code byte.
 */
public interface BrushModeCode {
    int getCode();
}
