package WelneTo;

public class FeedHolder extends ResultHolder 
{
  private int entryCount = 0;
  private int pageCount = 0;
  private int totalCount = 0;
  private int startOffset = 0;
  private XmlNode2 feed = null;
  public boolean dirty = false;

  public FeedHolder()
  {
    this.feed = new XmlNode2();
    this.feed.setName("feed");
  }

  /**
   * Get the feed.
   */
  public XmlNode2 getFeed()
  {
    return this.feed;
  }

  /**
   * Clone this object.
   * 
   * @throws CloneNotSupportedException if the object does not support being
   *           cloned.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    Object o = super.clone();
    return o;
  }
}
