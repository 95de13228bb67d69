package BLB2;

/**
 * Stand-in for the BLB2 game, which is outside code: see standin.StandInEngine.
 */
public class GloftBLB2 extends standin.StandInEngine {
}
