package MBRC;

/**
 * Stand-in for the MBRC game, which is outside code: see standin.StandInEngine.
 */
public class GloftMBRC extends standin.StandInEngine {
}
