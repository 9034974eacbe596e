/*
 * Classifies a text pattern as one of the kinds listed on parse and extracts the literal text to
 * compare for that kind. Fields are final and set once by the constructor; escape is carried
 * through unchanged.
 */
package WelneTo;

public class PatternSpec
{

  public final int kind;

  public final String text;

  /**
   * Normalized pattern text from the tokenizer when wildcards are parsed, the raw pattern
   * otherwise, and null for kind 0.
   */
  public final String original;

  public final String escape;

  public PatternSpec(int kind, String text, String original, String escape)
  {
    this.kind = kind;
    this.text = text;
    this.original = original;
    this.escape = escape;
  }

  // kind: 0 no text, 1 exact, 2 starts with, 3 ends with, 4 contains, 5 wildcard inside the text
  public static PatternSpec parse(String pattern, String escape, boolean parseWildcards)
  {
    // A null pattern, or one yielding no tokens, becomes kind 0 with no text.
    if (pattern == null)
    {
      return new PatternSpec(0, null, null, escape);
    }
    if (parseWildcards)
    {
      PatternTokenizer tokenizer = new PatternTokenizer(pattern);
      PatternToken tokens[] = tokenizer.getTokens();
      String normalized = tokenizer.getText();
      if (tokens == null || tokens.length == 0)
      {
        return new PatternSpec(0, null, null, escape);
      }
      int count = tokens.length;
      int resultKind = 0;
      String resultText = null;
      if (tokens.length == 1)
      {
        // A lone unescaped wildcard matches anything, so it also becomes kind 0; any other single
        // token, escaped wildcards included, is exact text.
        if (tokens[0].isWildcard() && !tokens[0].isEscaped())
        {
          resultKind = 0;
          resultText = null;
        }
        else
        {
          resultKind = 1;
          resultText = normalized;
        }
      }
      else
      {
        int length = normalized.length();
        boolean leadingWildcard = false;
        boolean trailingWildcard = false;
        boolean innerWildcard = false;
        if (tokens[0].isWildcard() && !tokens[0].isEscaped())
        {
          leadingWildcard = true;
        }
        if (tokens[count - 1].isWildcard() && !tokens[count - 1].isEscaped())
        {
          trailingWildcard = true;
        }
        // Only tokens strictly between the first and last count as inner, so wildcards at the ends
        // never force kind 5.
        for (int index = 1; index < count - 1; index++)
        {
          PatternToken token = tokens[index];
          if (token.isWildcard() && !token.isEscaped())
          {
            innerWildcard = true;
          }
        }
        if (innerWildcard)
        {
          resultKind = 5;
          resultText = normalized;
        }
        else
        {
          // Each end wildcard is stripped as one character of the normalized text: a 4-character
          // text with wildcards at both ends gives kind 4 with its middle 2 characters, and one
          // with only a leading wildcard gives kind 3 with its last 3.
          if (leadingWildcard && trailingWildcard)
          {
            resultKind = 4;
            resultText = normalized.substring(1, length - 1);
          }
          else
          {
            if (leadingWildcard)
            {
              resultKind = 3;
              resultText = normalized.substring(1, length);
            }
            else
            {
              if (trailingWildcard)
              {
                resultKind = 2;
                resultText = normalized.substring(0, length - 1);
              }
              else
              {
                resultKind = 1;
                resultText = normalized;
              }
            }
          }
        }
      }
      return new PatternSpec(resultKind, resultText, normalized, escape);
    }
    else
    {
      // Without wildcard parsing the pattern is taken literally as exact text.
      return new PatternSpec(1, pattern, pattern, escape);
    }
  }
}
