/*
 * Implements DataStore over an OperationChannel through three ItemAdapter wrappers: the input item
 * (getConnection, getFeedString), the output item (getCatalog) and the feed item (getSchema),
 * which collects column values for the row being built. setFeedValue fills the feed item and flush
 * hands it to the channel's callback, then resets it with clear("*"). The call methods run channel
 * operations with the input, visitor and output items unwrapped to ItemData and reject any item
 * that is not an ItemAdapter. The invoke methods query the channel and wrap each returned row in a
 * new ItemAdapter.
 */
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
    ItemData data = _channel.getFeedItem();
    // Each item is wrapped only when the channel supplies one; a missing item leaves its field
    // null, so the methods that read it need it to be present.
    if (data != null) {
      this.feedItem = new ItemAdapter(data);
      // Feed and output items are marked as output, which callOperationWithItemOutputs requires of
      // any item used as an output; the input item stays unmarked.
      this.feedItem.setOutput(true);
    }
    data = _channel.getInputItem();
    if (data != null)
      this.inputItem = new ItemAdapter(data);
    data = _channel.getOutputItem();
    if (data != null) {
      this.outputItem = new ItemAdapter(data);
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
    // This constructor needs non-null feed and output adapters, since it marks both as output
    // directly.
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
  public void callOperationObject(Navigable operation) throws ODataException {
    if (operation == null) {
      throw new ODataException("rsb:call", "The operation must be specified.");
    }
    this.channel.invokeOperation(operation, null, null, null, null);
  }

  @Override
  public void callOperationWithInput(Navigable operation, ConnectionSettings input) throws ODataException {
    callOperationWithItem(null, operation, input);
  }

  public void callOperationWithItem(String opName, Navigable operation, ConnectionSettings input) throws ODataException {
    ItemAdapter cItem = null;
    // Either a name or an operation object must be given; when both are, the name is used.
    if ((opName == null) && (operation == null)) {
      throw new ODataException("rsb:call", "The operation must be specified.");
    }
    if (input == null) {
      // A null input becomes a fresh empty item, so the channel always receives item data.
      input = new ItemAdapter(new ItemData());
    }
    // Only an ItemAdapter can be unwrapped to its ItemData; any other ConnectionSettings
    // implementation is rejected.
    if ((input instanceof ItemAdapter)) {
      ItemAdapter item = (ItemAdapter)input;
      if (opName != null)
        this.channel.invoke(opName, item.getData(), null, null, null);
      else
        this.channel.invokeOperation(operation, item.getData(), null, null, null);
    }
    else {
      throw new ODataException("rsb:call", "The input item used with the call is not a valid RSSBus item.");
    }
  }

  @Override
  public void callOperationWithInputParams(Navigable operation, ConnectionSettings input, ConnectionVisitor visitor) throws ODataException
  {
    callOperationWithParams(null, operation, input, visitor);
  }

  public void callOperationWithParams(String opName, Navigable operation, ConnectionSettings input, ConnectionVisitor visitor) throws ODataException {
    ItemAdapter cItem = null;
    VisitorAdapter adapter = null;
    if ((opName == null) && (operation == null)) {
      throw new ODataException("rsb:call", "The operation must be specified.");
    }
    if (input == null) {
      input = new ItemAdapter(new ItemData());
    }
    if ((input instanceof ItemAdapter)) {
      ItemAdapter item = (ItemAdapter)input;
      // The visitor is passed to the channel wrapped in a VisitorAdapter.
      adapter = new VisitorAdapter(visitor);
      if (opName != null)
        this.channel.invoke(opName, item.getData(), adapter, null, null);
      else
        this.channel.invokeOperation(operation, item.getData(), adapter, null, null);
    }
    else {
      throw new ODataException("rsb:call", "The input item used with the call is not a valid RSSBus item.");
    }
  }

  @Override
  public void callOperationWithOutputs(String name, ConnectionSettings input, ConnectionVisitor visitor, ConnectionSettings output1, ConnectionSettings output2) throws ODataException
  {
    callOperationWithItemOutputs(name, null, input, visitor, output1, output2);
  }

  public void callOperationWithItemOutputs(String opName, Navigable operation, ConnectionSettings input, ConnectionVisitor visitor, ConnectionSettings output1, ConnectionSettings output2) throws ODataException {
    ItemAdapter cItem = null;
    ItemAdapter oItem1 = null;
    ItemAdapter oItem2 = null;
    if ((opName == null) && (operation == null)) {
      throw new ODataException("rsb:call", "The operation must be specified.");
    }
    if (input == null) {
      input = new ItemAdapter(new ItemData());
    }
    if (output1 == null) {
      // Missing outputs are created already marked as output, so they pass the checks below.
      output1 = new ItemAdapter(new ItemData());
      ((ItemAdapter)output1).setOutput(true);
    }
    if (output2 == null) {
      output2 = new ItemAdapter(new ItemData());
      ((ItemAdapter)output2).setOutput(true);
    }
    if ((input instanceof ItemAdapter)) {
      ItemAdapter item = (ItemAdapter)input;
      if ((output1 instanceof ItemAdapter)) {
        ItemAdapter output1Item = (ItemAdapter)output1;

        if ((output2 instanceof ItemAdapter)) {
          ItemAdapter output2Item = (ItemAdapter)output2;

          // An adapter not marked as output, such as this context's input item, is refused as an
          // output target.
          if (!output1Item.isOutput()) {
            throw new ODataException("rsb:call", "Input item cannot be used as an output item for another operation.");
          }

          if (!output2Item.isOutput()) {
            throw new ODataException("rsb:call", "Input item cannot be used as an output item for another operation.");
          }

          VisitorAdapter adapter = null;
          adapter = new VisitorAdapter(visitor);
          if (opName != null)
            this.channel.invoke(opName, item.getData(), adapter, output1Item.getData(), output2Item.getData());
          else
            this.channel.invokeOperation(operation, item.getData(), adapter, output1Item.getData(), output2Item.getData());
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
    // Passes the suffix to the feed item's clear.
    this.feedItem.clear(suffix);
  }

  @Override
  public ConnectionSettings createEmptyItem() {
    ItemAdapter citem = new ItemAdapter(new ItemData());
    citem.setOutput(true);
    return citem;
  }

  public OperationChannel getChannel() {
    return this.channel;
  }

  @Override
  public ConnectionSettings[] invokeWithInput(String operationName, ConnectionSettings cItem) throws ODataException {
    // The call is tagged with the name that peek returns from operationNames, alongside the target
    // operation name.
    return invokeInternal(new OperationCall(this.channel, this.channel.operationNames.peek(), operationName), cItem, null);
  }

  @Override
  public ConnectionSettings[] invokeWithInputOutput(String operationName, ConnectionSettings cInput, ConnectionSettings cOutput) throws ODataException {
    return invokeInternal(new OperationCall(this.channel, this.channel.operationNames.peek(), operationName), cInput, cOutput);
  }

  @Override
  public String getFeedString(String name) throws ODataException {
    // Reads from the input item, not from the feed item.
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
    // A null expression returns null without calling the resolver.
    if (expression == null)
      return null;
    return ExpressionResolver.resolve(this.channel, expression);
  }

  @Override
  public void flush() throws ODataException
  {
    // Pushing a row needs a callback; without one nothing is emitted and an error is thrown.
    if (this.callback == null) {
      throw new ODataException("rsb:push", "Callback can't be null.");
    }
    try {
      ItemData item = this.feedItem.getData();
      if (this.channel.options.copyPushedItems) {
        // When copyPushedItems is set, the callback gets the result of ItemData.copy instead of
        // the live feed data.
        item = ItemData.copy(item, true);
      }
      this.callback.onItem(this.channel, item);
    } finally {
      // Runs in finally, so the feed item is reset even when the callback throws.
      setFeedItemSuffix("*");
    }
  }

  @Override
  public void setTitleAndDescription(String title, String descr) throws ODataException
  {
    this.feedItem.setValue("rss:title", title);
    this.feedItem.setValue("rss:description", descr);
    // Title and description are pushed at once as a row of their own, together with whatever
    // values were already set on the feed item.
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
  public ConnectionSettings[] invokeWithFeed(Navigable operation, ConnectionSettings cItem) throws ODataException {
    return invokeInternal(new OperationCall(this.channel, this.channel.operationNames.peek(), operation), cItem, null);
  }

  private ConnectionSettings[] invokeInternal(OperationCall call, ConnectionSettings cItem, ConnectionSettings cOutput) throws ODataException {
    ItemData item = null;
    ItemData outData = null;
    ItemData oMarked = null;
    ItemAdapter adapter;
    // The casts are direct: null gives null data, while a non-ItemAdapter argument throws
    // ClassCastException.
    if ((adapter = (ItemAdapter)cItem) != null) {
      item = adapter.getData();
    }
    if ((adapter = (ItemAdapter)cOutput) != null) {
      outData = adapter.getData();
    }
    if (this.outputItem != null) {
      // The context's own output item is passed to every query as an extra argument whenever it
      // exists.
      oMarked = this.outputItem.getData();
    }

    Vector items = this.channel.query(call, item, outData, oMarked);
    ConnectionSettings[] rItems = new ConnectionSettings[items.size()];
    // Each returned ItemData becomes a new ItemAdapter; an empty result gives an empty array.
    for (int i = 0; i < items.size(); i++) {
      rItems[i] = new ItemAdapter((ItemData)items.get(i));
    }

    return rItems;
  }
}
