/*
 * Command config whose constructor applies configure(19, 4) after base setup.
 */
package WelneTo;

class DefaultHeaderSpec extends BaseCommandConfig {
    /**
     * 默认头
     */
    public DefaultHeaderSpec() {
        super();
        configure(19, 4);
    }
}
