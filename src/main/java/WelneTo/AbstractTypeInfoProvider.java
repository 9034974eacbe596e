package WelneTo;

/**
 * Base provider whose lookups all return null and which reports itself unsupported; subclasses
 * override only what they need.
 */
public abstract class AbstractTypeInfoProvider implements TypeInfoProvider {
    /**
     * 支持负精度与刻度
     */
    private Boolean supportsNegativePrecisionScale;

    /**
     * 构造函数
     */
    protected AbstractTypeInfoProvider() {
        super();
    }

    /**
     * 获取额外的值
     *
     * @param t 类型请求
     * @param s 游标
     * @return Object
     */
    @Override
    public Object getExtraValue(TypeRequest t, DbCursor s) throws Exception {
        return null;
    }

    /**
     * 获取类型信息
     *
     * @param t 类型请求
     * @return 类型信息
     */
    @Override
    public TypeInfo getTypeInfo(TypeRequest t) throws Exception {
        return null;
    }

    /**
     * 获取元数据
     *
     * @param t 类型请求
     * @return 元数据
     */
    @Override
    public TypeMetadata getMetadata(TypeRequest t) throws Exception {
        return null;
    }

    /**
     * 是否受支持
     *
     * @return boolean
     */
    @Override
    public boolean isSupported() throws Exception {
        return false;
    }

    /**
     * 支持负精度与刻度
     *
     * @param connSettings 连接参数
     */
    protected boolean supportsNegativeScale(ConnectionSettings connSettings) {
        // Read once per instance and cached; later calls return the cached value even if given
        // different connection settings.
        if (this.supportsNegativePrecisionScale == null) {
            this.supportsNegativePrecisionScale = this.getBooleanSetting(connSettings, SettingKey.SupportsNegativePrecisionScale, false);
        }
        return this.supportsNegativePrecisionScale;
    }

    /**
     * 获取布尔值的设置
     *
     * @param connSettings 连接参数
     * @param name         名
     * @param defaultValue 默认值
     * @return true/false
     */
    protected boolean getBooleanSetting(ConnectionSettings connSettings, SettingKey name, boolean defaultValue) {
        try {
            // settings hold text ("true"), not Boolean objects
            Object setting = connSettings.get(name);
            // A Boolean is used as is; any other value is parsed as text, with defaultValue as the
            // fallback.
            return setting instanceof Boolean ? (Boolean) setting : StringUtils.toBoolean((String) setting, defaultValue);
        } catch (ODataException e) {
            // A failure reading the setting yields the default instead of propagating.
            return defaultValue;
        }
    }
}
