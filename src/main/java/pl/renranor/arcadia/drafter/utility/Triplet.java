package pl.renranor.arcadia.drafter.utility;

import java.util.Objects;

/**
 * Class for storing three <b>different objects</b> in one container.
 * Elem1, elem2 and elem3 can be modified simply through the public fields.
 *
 * @param <T1> type of the first object
 * @param <T2> type of the second object
 * @param <T3> type of the third object
 */
public class Triplet<T1, T2, T3> {

	// FIELDS -------------------------------------------------------------------------------------

	/**
	 * First object in a triplet
	 */
	public T1 elem1;

	/**
	 * Second object in a triplet
	 */
	public T2 elem2;

	/**
	 * Third object in a triplet
	 */
	public T3 elem3;

	// BUILDERS -----------------------------------------------------------------------------------

	/**
	 * Default constructor.
	 */
	public Triplet() {
		// empty
	}

	/**
	 * Constructor for creating a new triplet of three objects. Can be used with target object type inference:
	 * <br><code>Triplet&lt;String, String, Integer&gt; triplet = new Triplet&lt;&gt;("value1", "value2", 8);</code>
	 *
	 * @param elem1  first object
	 * @param elem2  second object
	 * @param elem3  third object
	 */
	public Triplet(T1 elem1, T2 elem2, T3 elem3) {
		this.elem1 = elem1;
		this.elem2 = elem2;
		this.elem3 = elem3;
	}

	/**
	 * Copy builder which creates a new Triplet object with the same elements.
	 *
	 * @param tripletToCopy  triplet object whose values are to be copied to a newly created triplet
	 */
	public Triplet(Triplet<T1, T2, T3> tripletToCopy) {
		// The copy is shallow: both triplets refer to the same element objects.
		this.elem1 = tripletToCopy.elem1;
		this.elem2 = tripletToCopy.elem2;
		this.elem3 = tripletToCopy.elem3;
	}

	// OPERATION METHODS --------------------------------------------------------------------------

	/**
	 * Two triplets are equal if all of their objects are identical in the sense of {@link Object#equals(Object)}.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object object) {
		boolean areEqual = false;

		// getClass comparison means a subclass instance never equals a plain Triplet.
		if(object != null && getClass() == object.getClass()) {
			// The cast is unchecked because generic types are erased; the elements' own equals
			// methods do the comparing.
			Triplet<T1, T2, T3> triplet = (Triplet<T1, T2, T3>) object;

			areEqual = Objects.equals(elem1, triplet.elem1) && Objects.equals(elem2, triplet.elem2) && Objects.equals(elem3, triplet.elem3);
		}

		return areEqual;
	}

	@Override
	public int hashCode() {
		return Objects.hash(elem1, elem2, elem3);
	}

	@Override
	public String toString() {
		// Null elements print as "null", e.g. ("value1", null, 8) gives "(value1, null, 8)".
		return String.format("(%s, %s, %s)", elem1, elem2, elem3);
	}

}
