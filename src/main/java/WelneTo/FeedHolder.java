package WelneTo;

/**
 * The root element, named "feed", is created in the constructor. getFeed returns that same
 * element, not a copy, so changes made through it are kept.
 */
public class FeedHolder extends ResultHolder 
{
  private int entryCount = 0;
  private int pageCount = 0;
  private int totalCount = 0;
  private int startOffset = 0;
  private XmlElement feed = null;
  public boolean dirty = false;

  public FeedHolder()
  {
    this.feed = new XmlElement();
    this.feed.setName("feed");
  }

  /**
   * Get the feed.
   */
  public XmlElement getFeed()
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
    return super.clone();
  }
}
