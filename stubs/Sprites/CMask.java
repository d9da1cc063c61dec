// Stand-in for the engine's runtime (not the runtime itself): unused here.
package Sprites;

public class CMask {
}
