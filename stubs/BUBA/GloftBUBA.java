package BUBA;

/**
 * Stand-in for the BUBA game, which is outside code: see standin.StandInEngine.
 */
public class GloftBUBA extends standin.StandInEngine {
}
