// Stand-in for the engine's runtime (not the runtime itself): where an object is created; unused here.
package RunLoop;

public class CCreateObjectInfo {
}
