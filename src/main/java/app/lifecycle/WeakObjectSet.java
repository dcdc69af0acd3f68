/*
 * Keeps a set whose members are held only weakly, so membership never prevents their garbage
 * collection.
 */
package app.lifecycle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakObjectSet {
    public final Set<Object> knownObjects = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

}
