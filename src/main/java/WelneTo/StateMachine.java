package WelneTo;

/** The owner of the calls that PendingCall defers: it runs them on its own thread, under lockObject. */
public abstract class StateMachine {
  public final Object lockObject = new Object();

  public abstract void applyRect(int pixmapIndex, int dstX, int dstY, int tag);

  public abstract void applyData(int pixmapIndex, String name, int mimeType, byte[] pixData, boolean add, boolean convert);

  public abstract void applyText(String text, int index, int tag);

  public abstract void applyKeyed(String key, int tag);

  public abstract void applyRecord(int pixmapIndex, String name, int bpp, byte[] pixData, boolean alpha, boolean cutOffCharge);
}
