// Stand-in for the runtime that the post-library launcher starts, which is not part of this
// project. It prints what it was handed. The build packs it into the jar that the manifest's
// "runtime" asset downloads.
public final class RuntimeStandIn {
  public static void main(String[] args) {
    System.out.println("[runtime stand-in] arguments: " + String.join(" ", args));
    for (var key : new String[] {"sf.minecraftJar", "sf.assetIndex", "sf.soundIndex", "java.class.path"}) {
      System.out.println("[runtime stand-in] " + key + "=" + System.getProperty(key));
    }
  }
}
