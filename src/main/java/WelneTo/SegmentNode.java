/*
 * Node of a segment-and-loop schema tree with occurrence bounds. addChild links parent and child,
 * the getChildAs methods cast children to concrete node types, and the report methods turn missing
 * or wrongly repeated nodes into numbered errors sent to an ErrorReporter, doing nothing when the
 * reporter is null. reset clears a node and gives it a new kind.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.List;

class SegmentNode extends BaseObject
{

  private List<SegmentNode> children = new ArrayList<SegmentNode>();

  private SegmentNode parent = null;

  private String name = "";

  private String note = "";

  // 1 segment, 2 loop, 3 other node
  private int kind = 1;

  private int minOccurs = 1;

  private int maxOccurs = 1;

  private boolean visited = false;

  private int position = -1;

  public int getKind()
  {
    return kind;
  }

  public String getTagName()
  {
    return "";
  }

  /**
   * Puts children, links and bounds back to the field defaults and sets the kind, e.g. reset(2)
   * makes the node an empty loop with occurs [1,1].
   */
  public void reset(int newKind)
  {
    children.clear();
    name = "";
    note = "";
    parent = null;
    minOccurs = maxOccurs = 1;
    visited = false;
    position = -1;
    kind = newKind;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String newName)
  {
    name = newName;
  }

  public int getMinOccurs()
  {
    return minOccurs;
  }

  public int getMaxOccurs()
  {
    return maxOccurs;
  }

  /**
   * A minimum of zero or less makes the node optional.
   */
  public boolean isOptional()
  {
    return getMinOccurs() <= 0;
  }

  public boolean isVisited()
  {
    return visited;
  }

  public int getPosition()
  {
    return position;
  }

  public String getNote()
  {
    return note;
  }

  public SegmentNode getParent()
  {
    return parent;
  }

  protected void setParent(SegmentNode newParent)
  {
    parent = newParent;
  }

  /**
   * Sets the child's parent before adding it, so getParent works from any added child.
   */
  public void addChild(SegmentNode child)
  {
    child.setParent(this);
    children.add(child);
  }

  public void setOccurs(int min, int max)
  {
    minOccurs = min;
    maxOccurs = max;
  }

  public int getChildCount()
  {
    return children.size();
  }

  public SegmentNode getChild(int index)
  {
    return children.get(index);
  }

  /**
   * These casts throw ClassCastException when the child is of another node class.
   */
  public RecordNode getChildAsRecord(int index)
  {
    return (RecordNode) getChild(index);
  }

  public LoopNode getChildAsLoop(int index)
  {
    return (LoopNode) getChild(index);
  }

  public SectionNode getChildAsSection(int index)
  {
    return (SectionNode) getChild(index);
  }

  public boolean isLoopChild(int index)
  {
    SegmentNode child = getChild(index);
    return child != null && child.getKind() == 2;
  }

  public boolean isSegmentChild(int index)
  {
    SegmentNode child = getChild(index);
    return child != null && child.getKind() == 1;
  }

  public void reportMissing(ErrorReporter reporter, int segmentIndex, String segment, int start, int end)
  {
    if (reporter == null)
    {
      return;
    }
    // The text says loop only for kind 2; kind 3 nodes are worded as segments but reported with
    // the loop code below.
    String message = "The " + (getKind() == 2 ? "loop" : "segment") + " " + getName() + " with tag " + getTagName() + " is " + "required, but was not found.";
    if (!StringUtils.isNullOrEmpty(segment))
    {
      message += "(Error processing segment: " + segment + ")";
    }
    if (getKind() == 1)
    {
      reporter.reportErrorWithPosition(30, message, segmentIndex, segment, "000", "3", "", 0, start, end);
    }
    else
    {
      reporter.reportErrorWithPosition(31, message, segmentIndex, segment, "000", "I7", "", 0, start, end);
    }
  }

  public void reportOccurrenceError(ErrorReporter reporter, int occurrences, int segmentIndex, String segment, int start, int end)
  {
    if (reporter == null)
    {
      return;
    }
    String prefix = (getKind() == 2 ? "Loop" : "Segment") + " " + getName();
    // A maximum of zero or less means no upper bound. Overflow is reported only when the count is
    // exactly one past the maximum, so with max 2 the third occurrence reports error 32 and a
    // fourth reports nothing; a count under the minimum, e.g. 0 with min 1, reports error 33.
    if (getMaxOccurs() > 0 && occurrences == getMaxOccurs() + 1)
    {
      reporter.reportErrorWithPosition(32, prefix + " has more occurences that allowed by schema " + "(" + getMaxOccurs() + ")", segmentIndex, segment, "000", (getKind() == 2 ? "4" : "5"), "", 0, start, end);
    }
    else
    {
      if (occurrences < getMinOccurs())
      {
        reporter.reportErrorWithPosition(33, prefix + " has fewer occurences that allowed by schema " + "(" + getMinOccurs() + ")", segmentIndex, segment, "000", (getKind() == 2 ? "I7" : "I8"), "", 0, start, end);
      }
    }
  }

  @Override
  public String toString()
  {
    // E.g. an empty tag with bounds 0 and 5 gives "[0,5]".
    return getTagName() + "[" + getMinOccurs() + "," + getMaxOccurs() + "]";
  }
}
