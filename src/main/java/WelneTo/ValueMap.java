/*
 * Maps sort options to propagated values. The static helpers merge or join two values that may be
 * null, mergeEntry folds a new value into its key's entry, and evaluateAt reads an entry back
 * normalized for a propagation kind.
 */
package WelneTo;

import java.util.HashMap;

@SuppressWarnings("serial")
public class ValueMap extends HashMap<SortOption, PropagatedValue>
{

  public static PropagatedValue mergeValues(PropagatedValue first, PropagatedValue second, PropagationKind kind, EvaluationContext context)
    throws Exception
  {
    // Whichever argument is present becomes the receiver, so the other may be null; both null
    // gives null.
    if (first != null)
    {
      return first.merge(second, kind, context);
    }
    else
    {
      if (second != null)
      {
        return second.merge(first, kind, context);
      }
    }
    return null;
  }

  public static PropagatedValue joinValues(PropagatedValue first, PropagatedValue second, PropagationKind kind, EvaluationContext context)
    throws Exception
  {
    if (first != null)
    {
      return first.join(second, kind, context);
    }
    else
    {
      if (second != null)
      {
        return second.join(first, kind, context);
      }
    }
    return null;
  }

  public void mergeEntry(SortOption key, PropagatedValue value, EvaluationContext context)
    throws Exception
  {
    if (value == null)
    {
      return;
    }
    PropagatedValue existing = containsKey(key) ? get(key) : null;
    if (existing != null)
    {
      // A null merge result leaves the existing entry in place.
      PropagatedValue merged = mergeValues(existing, value, PropagationKind.ValuePropagation, context);
      if (merged != null)
      {
        put(key, merged);
      }
    }
    else
    {
      put(key, value);
    }
  }

  public PropagatedValue evaluateAt(SortOption key, int index, PropagationKind kind, EvaluationContext context)
    throws Exception
  {
    PropagatedValue stored = containsKey(key) ? get(key) : null;
    // A stored value is merged with null before normalizing; a negative index skips attach.
    PropagatedValue result = (stored == null ? null : stored.merge(null, kind, context));
    if (result != null)
    {
      result = result.normalize(kind);
    }
    if (result != null && index >= 0)
    {
      result.attach(key, index);
    }
    return result;
  }
}
