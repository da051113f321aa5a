package belnodor.formats;

/**
 * Marker for pseudo instructions that are not copied when code is moved. dexlib2 has none besides
 * the payloads, which are tested separately, so nothing implements it.
 */
public interface PseudoInstruction {
}
