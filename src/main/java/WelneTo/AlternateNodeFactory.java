package WelneTo;

/**
 * 备用节点工厂
 */
public class AlternateNodeFactory extends NodeFactoryBase {
    /**
     * 使用备用
     */
    private boolean useAlternate;

    /**
     * 构造函数
     *
     * @param parent      父
     * @param column      列信息
     * @param binding     行上下文
     * @param useAlternate 备用
     */
    public AlternateNodeFactory(ParentNode parent, ColumnInfo column, ItemData binding, boolean useAlternate) {
        super(parent, column, binding);
        this.useAlternate = useAlternate;
    }

    /**
     * processEntry
     *
     * @param entryName          名
     * @param datecal            日期
     * @param valueXForm         值x格式
     * @param elementXFormsArray 数组
     * @param noEntityExports    无实体导出
     */
    @Override
    public void processEntry(String entryName, ValueTransformer datecal, ValueTransformer valueXForm, ValueTransformer elementXFormsArray, boolean noEntityExports) throws Exception {
        // Name registration is skipped when an element transformer array is given; the no-export
        // and extension registrations are independent and may all apply to one entry.
        if (elementXFormsArray == null) {
            registerName(entryName);
        }
        if (noEntityExports) {
            registerNoExport(entryName);
        }
        if (getOwner().hasExtensions()) {
            registerExtended(entryName);
        }
    }

    /**
     * getOrCreateNode
     *
     * @param collection 集合
     * @param index      索引
     * @param convertDoc convertDoc
     */
    @Override
    protected FactNode getOrCreateNode(NodeCollection collection, int index, boolean convertDoc) {
        FactNode node;
        // An index at or past the end gets a new node of the chosen class; it is not added to the
        // collection here.
        if (collection.size() <= index) {
            node = useAlternate ? new AlternateFactNode() : new DefaultFactNode();
        } else {
            node = (FactNode) collection.itemAt(index);
        }
        return node;
    }

    /**
     * initNode
     *
     * @param fact 节点
     * @param acc  结果
     */
    @Override
    protected ResultNode initNode(FactNode fact, ResultNode acc) throws Exception {
        // The owner must implement SourceLocation and the node must be a DefaultFactNode or
        // subclass, or these casts throw ClassCastException.
        SourceLocation loc = (SourceLocation) getOwner();
        ((DefaultFactNode) fact).init(loc.getStart(), loc.getEnd(), getBinding());
        return fact;
    }

    /**
     * 获取类型代码
     *
     * @return int
     */
    @Override
    public int getTypeCode() {
        // Fixed code, whatever useAlternate is.
        return -5;
    }
}
