/*
 * Abstract base whose start method cMIDlet calls after it loads a subclass by name.
 */
package jukebox;

public abstract class GameEngine {

    public abstract void start();
}
