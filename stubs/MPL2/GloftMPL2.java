package MPL2;

/**
 * Stand-in for the MPL2 game, which is outside code: see standin.StandInEngine.
 */
public class GloftMPL2 extends standin.StandInEngine {
}
