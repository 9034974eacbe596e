package WelneTo;

/** The preset of a command: its two numbers, a flag and a level (DefaultHeaderSpec, QueryCommandDefaults). */
public class BaseCommandConfig {
	public int first;
	public int second;
	public boolean flag;
	public int level;

	public void configure(int first, int second) {
		configure(first, second, flag);
	}

	public void configure(int first, int second, boolean flag) {
		this.first = first;
		this.second = second;
		this.flag = flag;
	}
}
