/*
 * Answers X-prefixed get functions such as child count, child name and text, element, parent,
 * XPath, subtree and text from a JSON-format NodeCursor that builds a tree. The primary cursor
 * serves every query and XPath move; the secondary cursor is only reset here, together with the
 * primary. restoreFromState reloads the primary cursor from saved content and positions it at
 * /json. The tryConsume helpers copy the current text into a ParseState when a path matches.
 */
package WelneTo;

import java.util.Vector;

public abstract class XmlNode extends BaseNode {
    /**
     * Cleared on each reset together with both cursors.
     */
    private ParseState scratchBuffer = new ParseState();
    protected NodeCursor secondaryCursor;
    protected NodeCursor primaryCursor;

    public XmlNode(Object owner, Object settings) {
        super(owner, settings);
        this.secondaryCursor = new NodeCursor(owner, settings);
        this.primaryCursor = new NodeCursor(owner, settings);
        // Reset right after the cursors are built, so both start in tree-building JSON mode.
        this.resetAll();
    }

    private void resetAll() {
        this.resetSecondaryCursor();
        this.resetPrimaryCursor();
        this.scratchBuffer.clear();
    }

    public Vector getChildren() {
        return this.primaryCursor.getChildren();
    }

    public int getChildCount() {
        return this.primaryCursor.getChildCount();
    }

    public String getElementName() {
        return this.primaryCursor.getElementName();
    }

    public String getParentPath() {
        return this.primaryCursor.getParentPath();
    }

    public String getXPath() {
        return this.primaryCursor.getXPath();
    }

    public void setXPath(String xpath) {
        this.primaryCursor.setXPath(xpath);
    }

    public String getSubTree() {
        return this.primaryCursor.getSubTree();
    }

    public String getText() {
        return this.primaryCursor.getText();
    }

    @Override
    public void reset() {
        super.reset();
        this.resetAll();
    }

    @Override
    protected String evaluateFunction(FunctionContext function) throws EncryptionException {
        String result = "";
        if (function.matches("XChildCount")) {
            if (function.isGet()) {
                result = "" + this.getChildCount();
            }
        } else {
            int index;
            if (function.matches("XChildName")) {
                if (function.isGet()) {
                    index = function.getIndex();
                    // An index outside 0..childCount-1 yields an empty string instead of an error:
                    // with 3 children, index 3 returns "".
                    if (index >= 0 && index < this.getChildCount()) {
                        XmlElement child = (XmlElement) this.getChildren().get(index);
                        result = child.getName();
                    }
                }
            } else if (function.matches("XChildXText")) {
                if (function.isGet()) {
                    index = function.getIndex();
                    if (index >= 0 && index < this.getChildCount()) {
                        XmlElement child = (XmlElement) this.getChildren().get(index);
                        result = child.getText();
                    }
                }
            } else if (function.matches("XElement")) {
                if (function.isGet()) {
                    result = this.getElementName();
                }
            } else if (function.matches("XParent")) {
                if (function.isGet()) {
                    result = this.getParentPath();
                }
            } else if (function.matches("XPath")) {
                if (function.isGet()) {
                    result = this.getXPath();
                } else {
                    // Setting XPath moves the primary cursor and returns an empty string.
                    this.setXPath(function.getValue());
                }
            } else if (function.matches("XSubTree")) {
                if (function.isGet()) {
                    result = this.getSubTree();
                }
            } else if (function.matches("XText")) {
                if (function.isGet()) {
                    result = this.getText();
                }
            } else {
                result = super.evaluateFunction(function);
            }
        }

        return result;
    }

    @Override
    protected void restoreFromState(ParseState state) {
        this.resetPrimaryCursor();
        // An empty saved state leaves the primary cursor freshly reset and unparsed.
        if (state.length() == 0) {
            return;
        }

        this.primaryCursor.setInput(state.getContent());
        this.primaryCursor.parse();
        // Parsed content is positioned at the /json root so later paths resolve from there.
        this.primaryCursor.setXPath("/json");
    }

    void resetSecondaryCursor() {
        this.secondaryCursor.reset();
        this.secondaryCursor.setBuildTree(true);
        this.secondaryCursor.setFormat(NodeCursor.FORMAT_JSON);
    }

    void resetPrimaryCursor() {
        this.primaryCursor.reset();
        this.primaryCursor.setBuildTree(true);
        this.primaryCursor.setFormat(NodeCursor.FORMAT_JSON);
    }

    boolean isTextNull() {
        // Uses compareIgnoreCase, so "null", "NULL" and "Null" all count.
        return this.compareIgnoreCase("null", this.getText()) == 0;
    }

    /**
     * Replaces the current XPath instead of adding to it: prefix /json/items, index 2 and suffix
     * /name give /json/items/[2]/name.
     */
    void appendIndexedPath(String prefix, int index, String suffix) {
        StringBuilder path = new StringBuilder();
        path.append(prefix);
        path.append("/");
        path.append("[");
        path.append(index);
        path.append("]");
        path.append(suffix);
        this.setXPath(path.toString());
    }

    boolean tryConsume(String path, ParseState target) {
        return this.tryConsumeChecked(path, false, target);
    }

    /**
     * Appends the current text to target when path matches, unless skipNull is set and the text is
     * "null", and returns whether it appended. On any match, the XPath read before the check is
     * set back on the primary cursor.
     */
    boolean tryConsumeChecked(String path, boolean skipNull, ParseState target) {
        String previousXPath = this.primaryCursor.getXPath();
        boolean matches = this.matchesPath(path);
        boolean consumed = false;
        if (matches && (!skipNull || !this.isTextNull())) {
            target.append(this.primaryCursor.getText());
            this.primaryCursor.setXPath(previousXPath);
            consumed = true;
        } else if (matches) {
            this.primaryCursor.setXPath(previousXPath);
        }

        return consumed;
    }

    boolean matchesPath(String path) {
        return this.primaryCursor.hasPath(path);
    }
}
