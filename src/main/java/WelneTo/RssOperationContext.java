package WelneTo;

import java.util.Vector;

public class RssOperationContext implements DataStore
{
  private ItemCallback callback;
  private OperationChannel channel;
  private ItemAdapter inputItem;
  private ItemAdapter outputItem;
  private ItemAdapter feedItem;

  public RssOperationContext(OperationChannel _channel)
  {
    this.callback = null;
    this.channel = null;
    this.inputItem = null;
    this.outputItem = null;
    this.feedItem = null;
    
    this.channel = _channel;
    ItemData tmp = _channel.getFeedItem();
    if (tmp != null) {
      this.feedItem = new ItemAdapter(tmp);
      this.feedItem.setOutput(true);
    }
    tmp = _channel.getInputItem();
    if (tmp != null)
      this.inputItem = new ItemAdapter(tmp);
    tmp = _channel.getOutputItem();
    if (tmp != null) {
      this.outputItem = new ItemAdapter(tmp);
      this.outputItem.setOutput(true);
    }
    this.callback = _channel.getCallback();
  }

  public RssOperationContext(OperationChannel _channel, ItemAdapter iItem, ItemAdapter feedItem, ItemAdapter oItem, ItemCallback cb)
  {
    this.callback = null;
    this.channel = null;
    this.inputItem = null;
    this.outputItem = null;
    this.feedItem = null;
    
    this.channel = _channel;
    this.feedItem = feedItem;
    this.feedItem.setOutput(true);
    this.inputItem = iItem;
    this.outputItem = oItem;
    this.outputItem.setOutput(true);
    this.callback = cb;
  }

  @Override
  public void callOperation(String name) throws ODataException {
    if (name == null) {
      throw new ODataException("rsb:call", "The operation must be specified.");
    }
    this.channel.invoke(name, null, null, null, null);
  }

  @Override
  public void callOperationObject(Navigable access) throws ODataException {
    if (access == null) {
      throw new ODataException("rsb:call", "The operation must be specified.");
    }
    this.channel.invokeOperation(access, null, null, null, null);
  }

  @Override
  public void callOperationWithInput(Navigable access, ConnectionSettings ci) throws ODataException {
    callOperationWithItem(null, access, ci);
  }

  public void callOperationWithItem(String opName, Navigable access, ConnectionSettings ci) throws ODataException {
    ItemAdapter cItem = null;
    if ((opName == null) && (access == null)) {
      throw new ODataException("rsb:call", "The operation must be specified.");
    }
    if (ci == null) {
      ci = new ItemAdapter(new ItemData());
    }
    if ((ci instanceof ItemAdapter)) {
      ItemAdapter item = (ItemAdapter)ci;
      if (opName != null)
        this.channel.invoke(opName, item.getData(), null, null, null);
      else
        this.channel.invokeOperation(access, item.getData(), null, null, null);
    }
    else {
      throw new ODataException("rsb:call", "The input item used with the call is not a valid RSSBus item.");
    }
  }

  @Override
  public void callOperationWithInputParams(Navigable access, ConnectionSettings ci, ConnectionVisitor params) throws ODataException
  {
    callOperationWithParams(null, access, ci, params);
  }

  public void callOperationWithParams(String opName, Navigable access, ConnectionSettings ci, ConnectionVisitor params) throws ODataException {
    ItemAdapter cItem = null;
    VisitorAdapter c = null;
    if ((opName == null) && (access == null)) {
      throw new ODataException("rsb:call", "The operation must be specified.");
    }
    if (ci == null) {
      ci = new ItemAdapter(new ItemData());
    }
    if ((ci instanceof ItemAdapter)) {
      ItemAdapter item = (ItemAdapter)ci;
      c = new VisitorAdapter(params);
      if (opName != null)
        this.channel.invoke(opName, item.getData(), c, null, null);
      else
        this.channel.invokeOperation(access, item.getData(), c, null, null);
    }
    else {
      throw new ODataException("rsb:call", "The input item used with the call is not a valid RSSBus item.");
    }
  }

  @Override
  public void callOperationWithOutputs(String name, ConnectionSettings ci, ConnectionVisitor params, ConnectionSettings oi1, ConnectionSettings oi2) throws ODataException
  {
    callOperationWithItemOutputs(name, null, ci, params, oi1, oi2);
  }

  public void callOperationWithItemOutputs(String opName, Navigable access, ConnectionSettings ci, ConnectionVisitor params, ConnectionSettings oi1, ConnectionSettings oi2) throws ODataException {
    ItemAdapter cItem = null;
    ItemAdapter oItem1 = null;
    ItemAdapter oItem2 = null;
    if ((opName == null) && (access == null)) {
      throw new ODataException("rsb:call", "The operation must be specified.");
    }
    if (ci == null) {
      ci = new ItemAdapter(new ItemData());
    }
    if (oi1 == null) {
      oi1 = new ItemAdapter(new ItemData());
      ((ItemAdapter)oi1).setOutput(true);
    }
    if (oi2 == null) {
      oi2 = new ItemAdapter(new ItemData());
      ((ItemAdapter)oi2).setOutput(true);
    }
    if ((ci instanceof ItemAdapter)) {
      ItemAdapter item = (ItemAdapter)ci;
      if ((oi1 instanceof ItemAdapter)) {
        ItemAdapter oi1Item = (ItemAdapter)oi1;

        if ((oi2 instanceof ItemAdapter)) {
          ItemAdapter oi2Item = (ItemAdapter)oi2;

          if (!oi1Item.isOutput()) {
            throw new ODataException("rsb:call", "Input item cannot be used as an output item for another operation.");
          }

          if (!oi2Item.isOutput()) {
            throw new ODataException("rsb:call", "Input item cannot be used as an output item for another operation.");
          }

          VisitorAdapter c = null;
          c = new VisitorAdapter(params);
          if (opName != null)
            this.channel.invoke(opName, item.getData(), c, oi1Item.getData(), oi2Item.getData());
          else
            this.channel.invokeOperation(access, item.getData(), c, oi1Item.getData(), oi2Item.getData());
        }
        else
        {
          throw new ODataException("rsb:call", "The input item used with the call is not a valid RSSBus item.");
        }
      }
      else
        throw new ODataException("rsb:call", "The input item used with the call is not a valid RSSBus item.");
    }
    else
      throw new ODataException("rsb:call", "The input item used with the call is not a valid RSSBus item.");
  }

  public void setFeedItemSuffix(String suffix) throws ODataException
  {
    this.feedItem.clear(suffix);
  }

  @Override
  public ConnectionSettings createEmptyItem() {
    ItemData item = new ItemData();
    ItemAdapter citem = new ItemAdapter(item);
    citem.setOutput(true);
    return citem;
  }

  public OperationChannel getChannel() {
    return this.channel;
  }

  @Override
  public ConnectionSettings[] invokeWithInput(String query, ConnectionSettings cItem) throws ODataException {
    return invokeInternal(new OperationCall(this.channel, this.channel.operationNames.peek(), query), cItem, null);
  }

  @Override
  public ConnectionSettings[] invokeWithInputOutput(String query, ConnectionSettings cInput, ConnectionSettings cOutput) throws ODataException {
    return invokeInternal(new OperationCall(this.channel, this.channel.operationNames.peek(), query), cInput, cOutput);
  }

  @Override
  public String getFeedString(String name) throws ODataException {
    return this.inputItem.getValue(name);
  }

  @Override
  public String getFeedStringAt(String name, int index) throws ODataException {
    return this.inputItem.getValueAt(name, index);
  }

  @Override
  public int getFeedInt(String name) throws ODataException {
    return this.inputItem.getInt(name);
  }

  @Override
  public ConnectionSettings getConnection() {
    return this.inputItem;
  }

  @Override
  public ConnectionSettings getCatalog() {
    return this.outputItem;
  }

  @Override
  public ConnectionSettings getSchema() {
    return this.feedItem;
  }

  @Override
  public String resolveString(String expression) throws ODataException {
    if (expression == null)
      return null;
    return ExpressionResolver.resolve(this.channel, expression);
  }

  @Override
  public void flush() throws ODataException
  {
    if (this.callback == null) {
      throw new ODataException("rsb:push", "Callback can't be null.");
    }
    try {
      ItemData item = this.feedItem.getData();
      if (this.channel.options.copyPushedItems) {
        item = ItemData.copy(item, true);
      }
      this.callback.onItem(this.channel, item);
    } finally {
      setFeedItemSuffix("*");
    }
  }

  @Override
  public void setTitleAndDescription(String title, String descr) throws ODataException
  {
    this.feedItem.setValue("rss:title", title);
    this.feedItem.setValue("rss:description", descr);
    flush();
  }

  @Override
  public void setFeedValue(String colName, String colValue) throws ODataException {
    this.feedItem.setValue(colName, colValue);
  }

  @Override
  public void setFeedValueWithType(String colName, String colValue, int type) throws ODataException {
    this.feedItem.setTypedValue(colName, colValue, type);
  }

  @Override
  public Object getObject(String name) {
    return this.channel.getObject(name);
  }

  @Override
  public Object getProperty(String name) throws ODataException {
    return this.channel.getProperty(name);
  }

  @Override
  public void setObject(String name, Object obj) throws ODataException {
    this.channel.setObject(name, obj);
  }

  @Override
  public ConnectionSettings[] invokeWithFeed(Navigable query, ConnectionSettings cItem) throws ODataException {
    return invokeInternal(new OperationCall(this.channel, this.channel.operationNames.peek(), query), cItem, null);
  }

  private ConnectionSettings[] invokeInternal(OperationCall access, ConnectionSettings cItem, ConnectionSettings cOutput) throws ODataException {
    ItemData item = null;
    ItemData oParsed = null;
    ItemData oMarked = null;
    ItemAdapter outItem;
    if ((outItem = (ItemAdapter)cItem) != null) {
      item = outItem.getData();
    }
    if ((outItem = (ItemAdapter)cOutput) != null) {
      oParsed = outItem.getData();
    }
    if (this.outputItem != null) {
      oMarked = this.outputItem.getData();
    }

    Vector columns = this.channel.query(access, item, oParsed, oMarked);
    ConnectionSettings[] rItems = new ConnectionSettings[columns.size()];
    for (int i = 0; i < columns.size(); i++) {
      rItems[i] = new ItemAdapter((ItemData)columns.get(i));
    }

    return rItems;
  }
}
