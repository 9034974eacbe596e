/*
 * Configures command defaults with 4, 5 and false, then sets level to 3.
 */
package WelneTo;

class QueryCommandDefaults extends BaseCommandConfig {

	public QueryCommandDefaults(){
		configure(4, 5, false);
		level = 3;
	}
}
