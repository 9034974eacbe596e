/*
 * Callback contract for reporting step progress, messages and completion.
 */
package WelneTo;

public interface ProgressListener {

	public void onProgress(int step);
	public void onComplete();
	public void onMessage(int level, String message);
	public int getStepCount();
	
}
