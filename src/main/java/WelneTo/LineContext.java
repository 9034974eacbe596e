package WelneTo;

/** Where a text writer's current line goes: the width that line may take. */
public interface LineContext {
	int getLineWidth();
}
