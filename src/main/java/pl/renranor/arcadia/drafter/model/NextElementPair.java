/*
 * Pairs an int iElem with a flag telling whether the first or second node of the other element is
 * connected; Gson stores the flag under a longer JSON name.
 */
package pl.renranor.arcadia.drafter.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class NextElementPair {

    public int iElem;

    /**
     * Informs whether the first or the second node
     * of the other element is connected.
     */
    @SerializedName("isFirstNodeOfTheOtherElementConnected")
    public boolean isFirstNode;

    public NextElementPair(int iElem, boolean first) {

        this.iElem = iElem;
        this.isFirstNode = first;
    }

    @Override
    public boolean equals(Object obj) {

        if(obj == null || getClass() != obj.getClass()) return false;

        NextElementPair b = (NextElementPair)obj;

        // Two pairs are equal only when both iElem and the node flag match.
        return this.iElem == b.iElem &&
            this.isFirstNode == b.isFirstNode;
    }

    @Override
    public String toString() {

        // Prints the pair as "(iElem, flag)", for example "(3, true)".
        return String.format(Locale.US, "(%d, %b)", this.iElem, this.isFirstNode);
    }
}
