/*
 * Mutable two-element holder with public fields, value-based equality and hashing, plus helpers
 * that split a list of pairs into the list of first or second elements, keeping their order.
 */
package pl.renranor.arcadia.drafter.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Pair<T1, T2> {
    public T1 elem1;
    public T2 elem2;

    public Pair() { }

    public Pair(T1 elem1, T2 elem2) {
        this.elem1 = elem1;
        this.elem2 = elem2;
    }

    /**
     * Copies the two references, not the objects behind them, so both pairs share the same
     * elements.
     */
    public Pair(Pair<T1, T2> p) {
        elem1 = p.elem1;
        elem2 = p.elem2;
    }

    public static <T1, T2> List<T1> getListOfFirstElems(List<Pair<T1, T2> > srcLst) {
        List<T1> lst = new ArrayList<>();
        for(Pair<T1, T2> p: srcLst)
            lst.add(p.elem1);
        return lst;
    }

    public static <T1, T2> List<T2> getListOfSecondElems(List<Pair<T1, T2> > srcLst) {
        List<T2> lst = new ArrayList<>();
        for(Pair<T1, T2> p: srcLst)
            lst.add(p.elem2);
        return lst;
    }

    @Override
    public boolean equals(Object obj) {
        boolean bRet = false;

        // getClass rather than instanceof means a subclass instance never equals a plain Pair;
        // null elements count as equal to null.
        if(obj != null && getClass() == obj.getClass()) {
           Pair cmp = (Pair) obj;
           bRet = Objects.equals(elem1, cmp.elem1) && Objects.equals(elem2, cmp.elem2);
        }

        return bRet;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal pairs hash alike; changing a field
        // after storing the pair in a hash set changes its hash.
        return Objects.hash(elem1, elem2);
    }

    /** String representation as in mathematics. */
    @Override
    public String toString() {
        // For example, a pair of 1 and "a" prints as "(1, a)", and null elements as "null".
        return String.format("(%s, %s)", elem1, elem2);
    }
}
