// Stand-in for the renderer that owns PendingCall's deferred calls (its pixmaps, palette and layers), for tests and
// local runs; not the real renderer: it keeps each call applied to it as a line, with the thread that applied it.
package stubs;

import WelneTo.StateMachine;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RendererStateMachine extends StateMachine {
	public final List<String> applied = new CopyOnWriteArrayList<>();

	private void apply(Object... call) {
		applied.add(Thread.currentThread().getName() + " " + List.of(call));
	}

	public void applyRect(int pixmapIndex, int dstX, int dstY, int tag) {
		apply("rect", pixmapIndex, dstX, dstY, tag);
	}

	public void applyData(int pixmapIndex, String name, int mimeType, byte[] pixData, boolean add, boolean convert) {
		apply("data", pixmapIndex, name, mimeType, pixData.length, add, convert);
	}

	public void applyText(String text, int index, int tag) {
		apply("text", text, index, tag);
	}

	public void applyKeyed(String key, int tag) {
		apply("keyed", key, tag);
	}

	public void applyRecord(int pixmapIndex, String name, int bpp, byte[] pixData, boolean alpha, boolean cutOffCharge) {
		apply("record", pixmapIndex, name, bpp, pixData.length, alpha, cutOffCharge);
	}
}
