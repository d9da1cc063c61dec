// Stand-in for the engine's runtime (not the runtime itself): unused here.
package Services;

public class CFontInfo {
}
