package PSOL15;

/**
 * Stand-in for the PSOL15 game, which is outside code: see standin.StandInEngine.
 */
public class GloftPSOL15 extends standin.StandInEngine {
}
